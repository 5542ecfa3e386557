package unnamed;

import org.apache.log4j.Logger;

/**
 * The HTTP twin of a visitor's "LogOut": the visitor is logged out the way a dropped connection is,
 * then the request's session is closed.
 */
public class OfflineLogoutHandler extends ClientCommandHandler {

    private static Logger logger = Logger.getLogger(OfflineLogoutHandler.class);

	@Override
	public final void handle(ClientSession session, Object arg) {
		ChatClient client = findClient(session, arg);
		if (client == null) {
            logger.error("error message from offlineLogOut, can't find the user");
			session.close2(0);
			return;
		}
		SettingsRegistry.killConnection(client.getAttachment());
		session.close2(0);
	}
}
