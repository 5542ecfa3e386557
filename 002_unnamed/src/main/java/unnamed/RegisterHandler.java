/*
 * Creates a staff or administrator account in the requesting admin's group. After the admin and
 * reserved-name checks, an existing account with the name "u" gives result 1. Otherwise a database
 * insert returns the new id, and a positive id builds a ChatStats that is added to the group; a
 * staff account also gets the listed rooms. The request is echoed back without "p" and with
 * "result" set. On success it goes to all group sessions and the live status file is rewritten; on
 * failure it goes only to the requester.
 */
package unnamed;

import java.util.List;

import org.apache.log4j.Logger;

import com.alsara.jchat.AppConfig;

public class RegisterHandler extends AbstractClientMessageHandler {

	static Logger log = Logger.getLogger(RegisterHandler.class);

	/**
	 * Handles the register request, which adds a new staff or administrator account. On success
	 * the result is broadcast to the room, otherwise it is sent back to the requesting user.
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
		if (AppConfig.getPathConfig() instanceof PolicyRequestHandler) {
			if (!AppConfig.isReservedName(user.getUserId())) {
				return;
			}
		}
		int result = 0;

		// Retrieve the parameters
		ChatService group = user.getGroupRef();
		// The name is trimmed, so " bob " and "bob" are the same account; the password is encoded
		// with encodeUtf8 before both the insert and the in-memory copy.
		String id = message.getAttribute("u").getValue().trim();
		String pass = message.getAttribute("p").getValue();
		pass = ChatStats.encodeUtf8(pass);
		group.getFilter();
		long timestamp = System.currentTimeMillis();
		String email = "";
		// error stays empty and is the value both insert calls receive as their last argument and
		// setLastIp stores.
		String error = "";
		boolean isAdmin = message.getAttribute("s").getValue().equals("true");
		if (message.getAttribute("e") != null) {
			email = message.getAttribute("e").getValue();
		}
		ChatStats staff = null;
		if (isAdmin) {
			staff = group.getAdmin(id);
		} else {
			staff = group.getStaff(id);
		}

		if (staff == null) {
			int insertId = 0;
			if (isAdmin) {
				insertId = group.getDatabase().onChatMessage(group.getGroupId(), id, pass, email, timestamp, 0l, error);
			} else {
				insertId = group.getDatabase().onRouteEvent(group.getGroupId(), id, pass, email, 0, 0, timestamp, 0l, error);
			}
			// A non-positive id from the insert counts as failure with result 1, and nothing is
			// added in memory.
			if (insertId > 0) {
				staff = new ChatStats();
				staff.setId(insertId);
				staff.setName(id);
				staff.setPassword(pass);
				staff.setEncrypted(true);
				staff.setEmail(email);
				staff.setCreationTime(timestamp);
				staff.setLatency(0L);
				staff.setLastIp(error);
				if (isAdmin) {
					group.addAdmin(staff);
				} else {
					group.addStaff(staff);
					if (message.getChildrenNamed("d") != null) {
						List rooms = message.getChildrenNamed("d");
						// Only rooms that exist in the group are written to the database and
						// added. A non-numeric room id throws at parseInt after the account is
						// already stored.
						for (int i = 0; i < rooms.size(); i++) {
							Message roomDetail = (Message) rooms.get(i);

							String roomId = roomDetail.getAttribute("id").getValue();
							Room assignedRoom = group.findRoom(roomId);
							if (assignedRoom != null) {
								group.getDatabase().onSlotEvent(group.getGroupId(), insertId,
										Integer.parseInt(roomId));
								staff.addEntry(roomId);
							}
						}
					}
				}
				result = 0;
			} else {
				result = 1;
			}
		} else {
			result = 1;
		}

		// Working on a clone keeps the password out of the broadcast while leaving the request
		// message unchanged.
		Message retVal = message.clone();
		retVal.removeAttribute("p");
		retVal.putAttribute("result", String.valueOf(result));
		retVal.putAttribute("result", String.valueOf(result));
		if (result == 0) {
			group.broadcastToSessions(retVal);
			if (group.isClosed()) {
				group.writeLiveStatusFile(true);
			}
			else {
				group.writeLiveStatusFile(false);
			}
		} else {
			user.getConnection().send(retVal);
		}
	}
}
