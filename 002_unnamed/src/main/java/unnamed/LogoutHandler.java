package unnamed;

import com.alsara.jchat.AppConfig;

/**
 * send the cross-domain policy to the client and close the connection
 */
public final class LogoutHandler implements MessageHandler {

    /**
     * send the cross-domain policy to the client
     *
     * @param connection ClientSession
     * @param arg        Object
     */
    public final void handle(ClientSession connection, Object arg) {
        // Fetched outside the try, so a failure here propagates before the finally block is
        // entered.
        final Message policy = (AppConfig.getCrossDomainPolicy())
                .getPolicy();
        try {
            connection.send(policy);

            //这儿要删除所对应的connection
            ConnectionLimiter.activeConnections.remove(connection);

        } catch (Exception ignored) {
            // ignored
        } finally {
            // Runs whether or not the send fails, so the connection is closed once queued writes
            // are flushed.
            connection.closeAfterFlush(0);
        }
    }

}
