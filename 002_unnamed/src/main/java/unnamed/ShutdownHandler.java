package unnamed;

import org.apache.log4j.Logger;

/**
 * Handles "LogOut": the sender (staff, admin or visitor) ends its session through
 * ChatClient.finishSession, and its connection is closed once pending output is written. No
 * reply is sent.
 */
public class ShutdownHandler extends AbstractClientMessageHandler {

	private static Logger logger = Logger.getLogger(ShutdownHandler.class);

	@Override
	public final void handle(ClientSession session, Object msg) {
		ChatClient client = findUser(session, msg);
		if (client == null) {
			return;
		}
		client.finishSession();
		logger.info("user " + client.getUserId() + " logout");
		session.closeAfterFlush(0);
	}
}
