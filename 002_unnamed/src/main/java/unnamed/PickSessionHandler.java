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
		String staffId = user.getId();
		ChatGroup group = user.getGroup();
		String sid = message.getAttribute("u").getValue();
		boolean isFromBot = message.getAttribute("dc") != null;
		ChatRoom room = group.findRoom(message.getAttribute("r").getValue());
		if (room == null) {
			return;
		}

		visitor = room.getClientBySid(sid);
		Message retVal = new Message("Pick");

		if (visitor != null) {
			int visitorStatus = visitor.getStatus();
			if (visitorStatus == 1) {
				result = 1;
			} else {
				group.getFilter();
				long now = System.currentTimeMillis();
				if(visitorStatus == 2){
					//将聊天记录更新

					if(!visitor.getStaff().getId().equals(user.getId())){
						//	更新visitor的聊天信息
						visitor.getRecord().setEndTime(now);
						visitor.closeSession();
						visitor.reportSession();

						//	生成新的chat_sessionuuid
						visitor.getRecord().setRate(0);
						visitor.getRecord().setStartTime(now);
						visitor.getRecord().setPickUpTime(now);
						visitor.getRecord().setParentSessionId(visitor.getRecord().getId());
						visitor.getRecord().setId(UUID.randomUUID().toString());


						user.stopWaiting();
						user.setTotalWait(user.getTotalWait());
					}
					retVal.putAttribute("old_staff", visitor.getStaff().getId());
					result = 3;
				}else{
					//生成一个新的chat session uuid
					visitor.getRecord().setId(UUID.randomUUID().toString());
					visitor.getRecord().setPickUpTime(now);
					user.stopWaiting();
					user.setTotalWait(user.getTotalWait() + (now - visitor.getWaitStart()));
				}
				visitor.setBusy(false);
				visitor.setStatus(1);
				visitor.setAgent(user);

				Message sidMsg = new Message("Pick");
				String staffName = user.getProfile().getStaffName();
				sidMsg.putAttribute("staff", staffName);
				//			返回一个sid给用户
				sidMsg.putAttribute("sid", visitor.getRecord().getId());
				visitor.deliver(sidMsg);

				visitor.assignTo(staffId, 1);

				group.broadcastToSessions(visitor.getPendingMessage().clone());

				retVal.putAttribute("tid", visitor.getRecord().getId());
			}
			retVal.putAttribute("sid", visitor.getSid());
		} else {
			result = 2;
		}

		// Send the result back to the staff
		retVal.putAttribute("result", String.valueOf(result));
		retVal.putAttribute("u", sid);
		if (isFromBot) {
			retVal.putAttribute("dc", "1");
		}
		user.getSession().send(retVal);

		//通知客户端等待队列中有变动
		if (visitor != null) {
			Message wqcMsg = new Message("WQC");
			wqcMsg.putAttribute("lt", String.valueOf(visitor.getWaitStart()));
			room.broadcastToNonStaff(wqcMsg);
		}
	}
}
