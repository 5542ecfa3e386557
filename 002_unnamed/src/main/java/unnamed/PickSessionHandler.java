/*
 * Lets a staff member pick up the visitor whose sid is "u" in room "r". The visitor's staff count
 * decides the outcome: 1 returns result 1, 2 is a handover returning result 3, and any other value
 * is a fresh pick returning 0. An unknown visitor gives result 2, and an unknown room ends the
 * request with no reply. Every successful pick binds the visitor to this staff, sends the visitor
 * a new chat id and broadcasts the updated session. A WQC notice then reaches the room's non-staff
 * sessions whenever the visitor exists.
 */
package unnamed;

import java.util.UUID;

import org.apache.log4j.Logger;

public class PickSessionHandler extends AbstractClientMessageHandler {

	static Logger log = Logger.getLogger(PickSessionHandler.class);

	@Override
	public final void handle(ClientSession s, Object o) {
		Message message = (Message)o;
		ChatClient user = findUser(s, o);
		if (user == null) {
			return;
		}
		if (!user.isStaff()) {
			return;
		}
		
		int result = 0;

		ChatClient visitor = null;
		String staffId = user.getUserId();
		ChatService group = user.getGroupRef();
		String sid = message.getAttribute("u").getValue();
		boolean isFromBot = message.getAttribute("dc") != null;
		Room room = group.findRoom(message.getAttribute("r").getValue());
		if (room == null) {
			return;
		}

		visitor = room.getClientBySid(sid);
		Message retVal = new Message("Pick");

		if (visitor != null) {
			int visitorStatus = visitor.getStaffCount();
			if (visitorStatus == 1) {
				result = 1;
			} else {
				group.getFilter();
				long now = System.currentTimeMillis();
				// Only a handover from a different staff ends and flushes the current chat, then
				// restarts the visitor info with a new random id whose parent is the old one; a
				// re-pick by the same staff keeps the id. The old_staff attribute below is read
				// before setStaffClient, so it names the previous staff.
				if(visitorStatus == 2){
					//将聊天记录更新

					if(!visitor.getStaffClient().getUserId().equals(user.getUserId())){
						//	更新visitor的聊天信息
						visitor.getVisitorInfo().setEndTime(now);
						visitor.closeSession();
						visitor.flushPendingVisitorInfo();

						//	生成新的chat_sessionuuid
						visitor.getVisitorInfo().setRate(0);
						visitor.getVisitorInfo().setStartTime(now);
						visitor.getVisitorInfo().setPickUpTime(now);
						visitor.getVisitorInfo().setParentSessionId(visitor.getVisitorInfo().getId());
						visitor.getVisitorInfo().setId(UUID.randomUUID().toString());


						user.incrementStaffCounter();
						user.setTotalWaitValue(user.getTotalWaitValue());
					}
					retVal.putAttribute("old_staff", visitor.getStaffClient().getUserId());
					result = 3;
				}else{
					//生成一个新的chat session uuid
					visitor.getVisitorInfo().setId(UUID.randomUUID().toString());
					visitor.getVisitorInfo().setPickUpTime(now);
					user.incrementStaffCounter();
					user.setTotalWaitValue(user.getTotalWaitValue() + (now - visitor.getCreationTime()));
				}
				// Setting the count to 1 here is what makes any later pick of this visitor return
				// result 1.
				visitor.markAvailable(false);
				visitor.setStaffCount(1);
				visitor.setStaffClient(user);

				Message sidMsg = new Message("Pick");
				String staffName = user.getStats().getName();
				sidMsg.putAttribute("staff", staffName);
				//			返回一个sid给用户
				sidMsg.putAttribute("sid", visitor.getVisitorInfo().getId());
				visitor.sendToConnection(sidMsg);

				visitor.addStaffStatus(staffId, 1);

				// A clone of the visitor's session message goes to every session of the group.
				group.broadcastToSessions(visitor.buildSessionMessage().clone());

				retVal.putAttribute("tid", visitor.getVisitorInfo().getId());
			}
			retVal.putAttribute("sid", visitor.getSessionId());
		} else {
			result = 2;
		}

		// Send the result back to the staff
		retVal.putAttribute("result", String.valueOf(result));
		retVal.putAttribute("u", sid);
		if (isFromBot) {
			retVal.putAttribute("dc", "1");
		}
		user.getConnection().send(retVal);

		//通知客户端等待队列中有变动
		if (visitor != null) {
			Message wqcMsg = new Message("WQC");
			// lt carries the visitor's creation time, the same value used in the wait calculation
			// above.
			wqcMsg.putAttribute("lt", String.valueOf(visitor.getCreationTime()));
			room.broadcastToNonStaff(wqcMsg);
		}
	}
}
