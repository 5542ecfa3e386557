/*
 * Session message handler wired to a new HandlerFactory; adds nothing else.
 */
package unnamed;

public final class DefaultHandler extends SessionMessageHandler {
    public DefaultHandler() {
        super(new HandlerFactory());
    }
}
