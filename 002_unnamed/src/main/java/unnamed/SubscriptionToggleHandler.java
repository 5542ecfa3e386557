package unnamed;

import org.apache.log4j.Logger;

import com.alsara.jchat.AppConfig;

/**
 * Handles "del", the counterpart of "aa" (RegisterHandler): deletes the staff ("s" not "true") or
 * administrator ("s" "true") account "u" from the database and from the group. On success the
 * request, with "result" 0, is broadcast to the group's sessions; otherwise it goes back to the
 * sender with "result" 1.
 */
public class SubscriptionToggleHandler extends AbstractClientMessageHandler {

	static Logger log = Logger.getLogger(SubscriptionToggleHandler.class);

	@Override
	public final void handle(ClientSession s, Object o) {
		Message message = (Message) o;
		ChatClient user = findUser(s, o);
		if (user == null) {
			return;
		}
		if (!user.isAdmin()) {
			return;
		}
		if (AppConfig.getPathConfig() instanceof PolicyRequestHandler) {
			if (!AppConfig.isReservedName(user.getUserId())) {
				return;
			}
		}
		ChatService group = user.getGroupRef();
		String id = message.getAttribute("u").getValue().trim();
		boolean isAdmin = message.getAttribute("s").getValue().equals("true");
		ChatStats stats = isAdmin ? group.getAdmin(id) : group.getStaff(id);
		int result = 1;
		if (stats != null) {
			if (isAdmin) {
				if (group.getDatabase().onFlagG(stats.getId())) {
					group.removeAdmin(id);
					result = 0;
				}
			} else {
				// The staff's department links go first, as ChangePasswordHandler2 clears them.
				group.getDatabase().isEnabledF(stats.getId());
				if (group.getDatabase().isEnabledH(stats.getId())) {
					group.removeStaff(id);
					result = 0;
					// a signed-in account is signed out, as ChangePasswordHandler2 does
					ChatClient online = group.findOnlineStaff(id);
					if (online != null) {
						online.finishSession();
						online.getConnection().send(SettingsRegistry.loginSetting);
						online.getConnection().close2(0);
					}
					group.writeLiveStatusFile(group.isClosed());
				}
			}
		}

		Message retVal = message.clone();
		retVal.putAttribute("result", String.valueOf(result));
		if (result == 0) {
			group.broadcastToSessions(retVal);
		} else {
			user.getConnection().send(retVal);
		}
		log.info("delete " + (isAdmin ? "admin " : "staff ") + id + " -- " + result);
	}
}
