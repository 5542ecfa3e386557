/*
 * Routes a message to the handler registered under its name and applies the connection limit to
 * the four init messages.
 */
package unnamed;

public final class DispatchHandler extends ChainLink {
    @Override
    public final boolean accept(ClientSession session, Object payload) {
        Message message = (Message) payload;
        String name = message.getName();
        // A false return means no handler knows this name, so the message is left for the caller
        // to deal with.
        MessageHandler handler = this.getNext().lookup(name);
        if (handler != null) {
            if (name.equals("AdminInit") || name.equals("StaffInit")
                    || name.equals("ClientInit") || name.equals("DC")) {
                // A refused init drops the session from the active table, sends the route setting
                // and closes; it still counts as handled.
                if (!ConnectionLimiter.isConnectionAllowed(session)) {
                    ConnectionLimiter.activeConnections.remove(session);
                    session.send(SettingsRegistry.routeSetting);
                    session.close2(0);
                    return true;
                }
            }

            handler.handle(session, payload);
            return true;
        }
        return false;
    }
}
