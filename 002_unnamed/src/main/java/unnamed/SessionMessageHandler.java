package unnamed;

import org.apache.mina.handler.multiton.SingleSessionIoHandlerDelegate;

public class SessionMessageHandler extends SingleSessionIoHandlerDelegate {
    
    public SessionMessageHandler(SessionHandlerFactory d) {
        super(d);
    }

    /**
     * Registers the handler as a listener on the SessionHandlerFactory given to the constructor.
     */
    public final void addListener(IoSessionHandler handler) {
        SessionHandlerFactory factory = (SessionHandlerFactory) getFactory();
        factory.addListener(handler);
    }
}
