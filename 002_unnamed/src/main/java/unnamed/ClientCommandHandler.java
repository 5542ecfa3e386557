/*
 * Hands commands to subclasses and resolves a connection to its chat client through the "sid"
 * attribute, once the connection is taken off the active-connection table.
 */
package unnamed;

import org.apache.log4j.Logger;

public abstract class ClientCommandHandler implements MessageHandler {
    private static final Logger logger = Logger.getLogger(AbstractClientMessageHandler.class);

    protected static ChatClient findClient(ClientSession session,
                                           Object payload) {
        // The session is removed from the table even on success, so a second call for the same
        // session logs an error, closes it and returns null.
        if (ConnectionLimiter.activeConnections.remove(session) == null) {
            logger.error("Error connection command -- " + session);
            session.close2(0);
            return null;
        } else {
            Message message = (Message) payload;
            String sessionId = message.getAttribute("sid").getValue();
            return ChatClient.lookup(sessionId);
        }
    }

    public abstract void handle(ClientSession connection, Object payload);
}
