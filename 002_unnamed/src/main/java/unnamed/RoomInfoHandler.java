/*
 * Answers a staff client's request for its group's button and chat window settings: it reads the
 * group's ButtonConfig record, copies the request, adds thirteen attributes from that record and
 * sends the copy back on the client's own connection.
 */
package unnamed;

import org.apache.log4j.Logger;

public class RoomInfoHandler extends AbstractClientMessageHandler {

	private static final Logger LOG = Logger.getLogger(RoomInfoHandler.class);

	/**
	 * Replies only to a logged-in client, and on a PolicyRequestHandler only to an allowed remote
	 * host. A failed check drops the request without a reply.
	 */
	@Override
	public final void handle(ClientSession s, Object arg) {

		Message msg = (Message) arg;
		ChatClient client = findUser(s, arg);

		if (client == null) {
			return;
		}

		// Only staff clients are answered; others are dropped without a reply as well.
		if (!client.isStaff()) {
			return;
		}

		if (com.alsara.jchat.AppConfig.getPathConfig() instanceof PolicyRequestHandler
				&& !com.alsara.jchat.AppConfig.isReservedName(client.getIp())) {
			return;
		}

		ChatService group = client.getGroupRef();
		ButtonConfig config = group.getDatabase().getRecord(group.getGroupId());

		// The reply is a copy of the request, so its original attributes are kept and the settings
		// are added to them.
		Message to = msg.clone();
		to.putAttribute("bt", String.valueOf(config.getButtonType()));
		to.putAttribute("ond", config.getOnlineImage());
		to.putAttribute("offd", config.getOfflineImage());
		to.putAttribute("bat", String.valueOf(config.getBatteryMode()));
		to.putAttribute("pdi", String.valueOf(config.getPollDelay()));
		to.putAttribute("poi", String.valueOf(config.getPopupInfo()));
		to.putAttribute("cws", String.valueOf(config.getChatWindowSize()));
		to.putAttribute("cww", String.valueOf(config.getChatWindowWidth()));
		to.putAttribute("cwh", String.valueOf(config.getChatWindowHeight()));
		// The one boolean setting goes out as "1" or "0", while the numeric settings are sent
		// through String.valueOf.
		to.putAttribute("ei", config.isInvitationEnabled() ? "1" : "0");
		to.putAttribute("is", String.valueOf(config.getIconStyle()));
		to.putAttribute("ipt", String.valueOf(config.getIconPosition()));
		to.putAttribute("idi", String.valueOf(config.getIconDisplayIndex()));

		client.getConnection().send(to);
	}
}
