/*
 * Handles an admin request that creates (a=1), updates (a=2) or deletes (a=3) a room in the
 * sender's ChatService group. The sender must resolve to a ChatClient with admin rights before
 * anything else is read. Optional room settings come from the request with defaults, each change
 * is saved through the group's database before the in-memory Room is touched, the group's live
 * status file is rewritten, and a reply is built. A failed action (result 1) goes only to the
 * requester; a successful one is broadcast to every session of the group.
 */
package unnamed;

import com.alsara.jchat.AppConfig;

import org.apache.log4j.Logger;

public class ManagerDepartmentHandler extends AbstractClientMessageHandler {
	private static final Logger logger = Logger.getLogger(ManagerDepartmentHandler.class);
	@Override
	public final void handle(ClientSession session, Object packet){
		Message request = (Message)packet;
		ChatClient client;
		if ((client = findUser(session, packet)) == null){
			return ;
		}

		if (!client.isAdmin()){
			return ;
		}

		if (!client.isAdmin()) {
			return ;
		}

		// When the path config is a PolicyRequestHandler, only users whose id is a reserved name
		// may go on.
		if (AppConfig.getPathConfig() instanceof PolicyRequestHandler && !AppConfig.isReservedName(client.getUserId())) {
			return;
		}

		int result = 0;
		ChatService group = client.getGroupRef();
		// Unlike the settings read below, "a" and "r" are read with no null check, so every
		// request is expected to carry both.
		String action = request.getAttribute("a").getValue();
		String roomName = request.getAttribute("r").getValue();
		// Defaults used when an attribute is absent: sal, shl, v and ese on; dcq and mo off; texts
		// empty; led 0.
		boolean salFlag = true;
		boolean shlFlag = true;
		String description = "";
		boolean visible = true;
		boolean dcqFlag = false;
		int ledValue = 0;
		boolean eseFlag = true;
		String gmText = "";
		String amText = "";
		boolean moFlag = false;
		
		
		if (request.getAttribute("sal") != null) {
			// Any value other than "1" turns the flag off; "true" or "yes" both give false.
			salFlag = request.getAttribute("sal").getValue().equalsIgnoreCase("1");
		}

		if (request.getAttribute("shl") != null) {
			shlFlag = request.getAttribute("shl").getValue().equalsIgnoreCase("1");
		}

		if (request.getAttribute("de") != null) {
			description = request.getAttribute("de").getValue();
		}

		if (request.getAttribute("v") != null) {
			visible = request.getAttribute("v").getValue().equalsIgnoreCase("1");
		}

		if (request.getAttribute("dcq") != null) {
			dcqFlag = request.getAttribute("dcq").getValue().equalsIgnoreCase("1");
		}

		if (request.getAttribute("led") != null) {
			try {
				// A non-numeric led such as "abc" falls back to 0 instead of failing the request.
				ledValue = Integer.parseInt(request.getAttribute("led").getValue());
			} catch (Exception e) {
				ledValue = 0;
			}
		}

		if (request.getAttribute("ese") != null) {
			eseFlag = request.getAttribute("ese").getValue().equalsIgnoreCase("1");
		}

		if (request.getAttribute("gm") != null) {
			gmText = request.getAttribute("gm").getValue();
		}

		if (request.getAttribute("am") != null) {
			amText = request.getAttribute("am").getValue();
		}

		if (request.getAttribute("mo") != null) {
			moFlag = request.getAttribute("mo").getValue().equals("1");
		}

		Message reply = new Message("ManagerDepartment");
		if (action.equals("1")) {
			// Create: saveConfig returns the new room id, and only a positive id counts as
			// success; only then is a Room built, filled with the same settings and registered.
			int newRoomId = group.getDatabase().saveConfig(group.getGroupId(), roomName, salFlag, shlFlag, description, visible, dcqFlag, ledValue, eseFlag, gmText, amText, moFlag);
			if (newRoomId > 0) {
				Room room = new Room();
				room.setServer(group);
				room.setRoomId(newRoomId);
				room.setName(roomName);
				room.setSalEnabled(salFlag);
				room.setShlEnabled(shlFlag);
				room.setDescription(description);
				room.setVisible(visible);
				room.setDcqEnabled(dcqFlag);
				room.setLedLevel(ledValue);
				room.setEseEnabled(eseFlag);
				room.setGreeting(gmText);
				room.setAnnouncement(amText);
				room.setModerated(moFlag);
				// The key is the decimal id string, the same form the update and delete paths look
				// up through the "id" attribute.
				group.putRoom(String.valueOf(newRoomId), room);
				reply.putAttribute("id", String.valueOf(newRoomId));
			} else {
				result = 1;
			}
		} else if (action.equals("2")) {
			String roomId;
			reply.putAttribute("id", roomId = request.getAttribute("id").getValue());
			Room room;
			// Update: a room missing from memory fails without touching the database; otherwise
			// the Room is changed only if updateConfig returns true. Integer.parseInt throws on a
			// non-numeric id.
			if ((room = group.findRoom(roomId)) == null) result = 1;
			else if (group.getDatabase().updateConfig(Integer.parseInt(roomId), roomName, salFlag, shlFlag, description, visible, dcqFlag, ledValue, eseFlag, gmText, amText, moFlag)) {

				room.setName(roomName);
				room.setSalEnabled(salFlag);
				room.setShlEnabled(shlFlag);
				room.setDescription(description);
				room.setVisible(visible);
				room.setDcqEnabled(dcqFlag);
				room.setLedLevel(ledValue);
				room.setEseEnabled(eseFlag);
				room.setGreeting(gmText);
				room.setAnnouncement(amText);
				room.setModerated(moFlag);
			} else {
				result = 1;
			}
		} else if (action.equals("3")) {
			String roomId;
			reply.putAttribute("id", roomId = request.getAttribute("id").getValue());
			Room room;
			if ((room = group.findRoom(roomId)) != null) {
				// Delete: the room is removed first, then each online staff member whose entries
				// value, trimmed, equals the room id is ended, sent loginSetting and closed.
				group.removeRoom(roomId);
				ChatClient[] onlineStaffArray = group.getOnlineStaffArray();
				for (int i = 0; i < onlineStaffArray.length; ++i) {
					ChatClient staff = onlineStaffArray[i];
					String staffRoomId = staff.getStats().getEntries();
					if (staffRoomId.trim().equals(roomId)) {
						staff.finishSession();
						staff.getConnection().send(SettingsRegistry.loginSetting);
						staff.getConnection().close2(0);
					}
				}

				// Each staff record's comma-separated entries is read before snapshotEntries is
				// called, then every id except the deleted one is added back; entries "3,7,9" with
				// id 7 re-adds 3 and 9.
				ChatStats[] staffStats = group.getStaffArray();
				for (ChatStats stats : staffStats) {
					String entries = stats.getEntries();
					stats.snapshotEntries();
					String[] entryRoomIds = entries.split(",");
					for (int i = 0; i < entryRoomIds.length; ++i) {
						if (!entryRoomIds[i].equals(roomId))
							stats.addEntry(entryRoomIds[i]);
					}
				}
				group.getDatabase().isEnabledC(Integer.parseInt(roomId));
			} else {
				result = 1;
			}
		}

		// The live status file is rewritten after every action, including failures and unknown
		// actions, with the group's closed state.
		if (group.isClosed()) {
			group.writeLiveStatusFile(true);
		} else {
			group.writeLiveStatusFile(false);
		}

		// For actions 2 and 3 "id" is always set; for action 1 only when creation succeeded.
		reply.putAttribute("a", action);
		reply.putAttribute("r", roomName);
		reply.putAttribute("mo", moFlag ? "1" : "0");
		reply.putAttribute("result", String.valueOf(result));
		if (result != 0) {
			client.getConnection().send(reply);
		} else {
			group.broadcastToSessions(reply);
		}
		logger.info(new StringBuilder("admin manager department -- action -- ").append(action).append(" result -- ")
				.append(result).toString());
	}
}
