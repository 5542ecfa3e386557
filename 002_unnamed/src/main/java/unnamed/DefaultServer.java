package unnamed;

/**
 * Session message handler built on the default session handler factory.
 */
public final class DefaultServer extends SessionMessageHandler {
    
    /**
     * Create the new chat message I/O handler.
     */
    public DefaultServer() {
    	// Session handlers come from SessionHandlerFactory2.
    	super(new SessionHandlerFactory2());
    }
}
