package unnamed;

import org.apache.log4j.Logger;

public class StaffEnterRoomHandler extends AbstractClientMessageHandler {

	private static Logger log = Logger.getLogger(StaffEnterRoomHandler.class);

	public StaffEnterRoomHandler() {

	}

	@Override
	public final void handle(ClientSession c, Object obj) {

		Message msg = (Message) obj;

		ChatClient chatClient = this.findUser(c, obj);
		if (chatClient == null) {
			return;
		}
		if (!chatClient.isStaff()) {

			return;
		}
		if (chatClient.getRoom() != null) {
			log.error("invalid staff enter room commdand");
			return;
		}
		int ret = 0;
		ChatService chatGroup = chatClient.getGroupRef();

		String roomID = msg.getAttribute("r").getValue();

		Room room = chatGroup.findRoom(roomID);

		Message reply = null;
		reply = new Message("StaffEnterRoom");

		if (room == null) {
			log.error("invalid room id, ignore staff enter room command");
			ret = 1;
		} else {
			chatClient.setRoom(room);
			Message restored = null;
			if ((restored = room.restoreStaff(chatClient)) != null) {
				reply.addChild(restored);
			}
			chatClient.setRoom(room);
			reply.addChild(room.buildClientList());
		}
		reply.putAttribute("result", String.valueOf(ret));

		try {
			chatClient.getConnection().send(reply);
		} catch (Exception ex) {

		}

		log.info("staff " + chatClient.getUserId() + " enter the room -- "
				+ (room == null ? null : room.getName()) + "(" + roomID + ")");

	}
}
