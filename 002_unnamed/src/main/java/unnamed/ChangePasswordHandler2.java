/*
 * Lets an administrator set another account's password and, for a staff account, its room list.
 * After the permission checks, the handler looks up the account named by "u" in the admin's group.
 * It writes any changes both to the group database and to the in-memory ChatStats. The admin gets
 * a changepwd reply with "result" 0 if the account was found and 1 otherwise. A room update also
 * disconnects online staff left with no rooms and rewrites the live status file.
 */
package unnamed;

import java.util.List;

import org.apache.log4j.Logger;

import com.alsara.jchat.AppConfig;

public class ChangePasswordHandler2 extends AbstractClientMessageHandler {

	static Logger log = Logger.getLogger(ChangePasswordHandler2.class);

	/**
	 * Handles the password change request of a staff or an administrator; for a staff the room
	 * assignments may be replaced too. The server always sends back a message which indicates
	 * the result.
	 */
	@Override
	public final void handle(ClientSession s, Object o) {
		Message message = (Message)o;
		ChatClient user = findUser(s, o);
		if (user == null) {
			return;
		}
		if (!user.isAdmin()) {
			return;
		}
		// When the path config is a PolicyRequestHandler, only reserved user ids may continue; any
		// other request returns without a reply.
		if (AppConfig.getPathConfig() instanceof PolicyRequestHandler) {
			if (!AppConfig.isReservedName(user.getUserId())) {
				return;
			}
		}
		// Starts as failure and becomes 0 once the target account is found, even if the message
		// changes no field.
		int result = 1;

		// Retrieve the parameters
		ChatService group = user.getGroupRef();
		String id = message.getAttribute("u").getValue();
		boolean isAdmin = message.getAttribute("s").getValue().equals("true");
		// Find the staff;
		ChatStats stats = isAdmin ? group.getAdmin(id) : group.getStaff(id);

		if (stats != null) {
			if (isAdmin) {
				if (message.getAttribute("p") != null) {
					String pass = message.getAttribute("p").getValue();
					pass = ChatStats.encodeUtf8(pass);
					group.getDatabase().onStringEvent(stats.getId(), pass);
					stats.setPassword(pass);
				}
			} else {
				if (message.getAttribute("p") != null) {
					String pass = message.getAttribute("p").getValue();
					pass = ChatStats.encodeUtf8(pass);
					group.getDatabase().onStringEventD(stats.getId(), pass);
					stats.setPassword(pass);
				}
				// The database call on the staff id and snapshotEntries run before the loop, which
				// re-adds each listed room. Ids that match no room in the group are skipped, and a
				// non-numeric id throws at parseInt.
				if (message.getChildrenNamed("d") != null) {
					List rooms = message.getChildrenNamed("d");
					group.getDatabase().isEnabledF(stats.getId());
					stats.snapshotEntries();
					for (int i = 0; i < rooms.size(); i++) {
						Message roomDetail = (Message) rooms.get(i);

						String roomId = roomDetail.getAttribute("id").getValue();
						Room assignedRoom = group.findRoom(roomId);
						if (assignedRoom != null) {
							group.getDatabase().onSlotEvent(group.getGroupId(), stats.getId(),
									Integer.parseInt(roomId));
							stats.addEntry(roomId);
						}
					}
					ChatClient[] staffList = group.getOnlineStaffArray();
					ChatClient staff = null;
					// Scans every online staff of the group, not just the edited account. Any
					// staff whose entries trim to an empty string has its session finished, is
					// sent the login setting and has its connection closed.
					for (int i = 0; i < staffList.length; i++) {
						staff = staffList[i];
						if (staff.getStats().getEntries().trim().equals("")) {
							staff.finishSession();
							staff.getConnection().send(SettingsRegistry.loginSetting);
							staff.getConnection().close2(0);
						}
					}
					if (group.isClosed()) {
						group.writeLiveStatusFile(true);
					}
					else {
						group.writeLiveStatusFile(false);
					}
				}
			}
			result = 0;
		}

		Message retVal = new Message("changepwd");
		retVal.putAttribute("u", id);
		retVal.putAttribute("result", String.valueOf(result));
		user.getConnection().send(retVal);
	}
}
