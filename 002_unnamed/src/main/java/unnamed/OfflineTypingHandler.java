package unnamed;

import org.apache.log4j.Logger;

/**
 * The HTTP twin of TypingHandler's visitor branch: the visitor's staff gets "Typing" with the
 * visitor's nickname as "client", then the request's session is closed.
 */
public class OfflineTypingHandler extends ClientCommandHandler {

    private static Logger logger = Logger.getLogger(OfflineTypingHandler.class);

	@Override
	public final void handle(ClientSession session, Object arg) {
		ChatClient client = findClient(session, arg);
		if (client == null) {
            logger.error("error message from offlineTyping, can't find the user");
			session.close2(0);
			return;
		}
		ChatClient staff = client.getStaffClient();
		if (staff != null) {
			staff.getConnection().send(new Message("Typing").putAttribute("client", client.getNickname()));
		}
		session.close2(0);
	}
}
