package unnamed;

import org.apache.log4j.Logger;

/**
 * Handles "LogOut": the sender (staff, admin or visitor) signs out. Its session ends through
 * SettingsRegistry.killConnection (ChatClient.finishSession), as when its connection drops, and
 * the connection is closed. No reply is sent.
 */
public class ShutdownHandler extends AbstractClientMessageHandler {

	private static Logger logger = Logger.getLogger(ShutdownHandler.class);

	@Override
	public final void handle(ClientSession session, Object msg) {
		ChatClient client = findUser(session, msg);
		if (client == null) {
			return;
		}
		logger.info("user " + client.getUserId() + " logout");
		SettingsRegistry.killConnection(session);
	}
}
