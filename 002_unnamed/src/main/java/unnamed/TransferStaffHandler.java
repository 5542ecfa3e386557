package unnamed;

import java.util.UUID;

import org.apache.log4j.Logger;

public class TransferStaffHandler extends AbstractClientMessageHandler {
	private static final Logger log = Logger
			.getLogger(TransferStaffHandler.class);

	public TransferStaffHandler() {

	}

	@Override
	public final void handle(ClientSession c, Object obj) {
		Message msg = (Message) obj;
		ChatClient t = this.findUser(c, obj);
		if (t == null) {
			return;
		}
		if (!t.isStaff()) {

			return;
		}
		// 0 = transferred, 1 = target staff not online, 2 = transfer refused
		int resultCode = 0;
		ChatService cc = t.getGroupRef();
		String oldStaff = t.getUserId();
		String clientName = msg.getAttribute("client").getValue();
		String oldRoomName = msg.getAttribute("r").getValue();
		String newRoomId = msg.getAttribute("nr").getValue();
		Room oldRoom = cc.findRoom(oldRoomName);
		Room newRoom = cc.findRoom(newRoomId);
		ChatClient nk = oldRoom.getClientByName(clientName);

		Message tpush = null;
		boolean isRoomTransmit = false;
		if (msg.getAttribute("trn") != null) {
			isRoomTransmit = true;
		}

		if (isRoomTransmit) {
			nk.setFlagged(true);
			nk.setStaffCount(0);
			msg.putAttribute("trn", newRoom.getName());

			if (newRoom.join(nk, true).getCount() == 0) {
				nk.sendToConnection(msg.clone());
				cc.getFilter();
				long dt = System.currentTimeMillis();
				nk.getVisitorInfo().setEndTime(dt);
				nk.addVisitorInfo(nk.getVisitorInfo());
				nk.closeSession();
				nk.flushPendingVisitorInfo();
				nk.getVisitorInfo().setStartTime(dt);
				nk.getVisitorInfo().setParentSessionId(nk.getVisitorInfo().getId());
				nk.getVisitorInfo().setId(UUID.randomUUID().toString());
				nk.setStaffClient((ChatClient) null);
				if (!newRoom.equals(oldRoom)) {
					oldRoom.leave(nk.getAttachment(), false);
				}
			}
			return;
		}
		String newStaff = msg.getAttribute("staff").getValue();
		ChatClient push = cc.findOnlineStaff(newStaff);
		nk.setStaffClient(push);
		if (!newStaff.toLowerCase().equals(oldStaff.toLowerCase())
				&& (nk != null)) {
			if (push == null) {
				resultCode = 1;
			} else if (nk.getStaffCount() != 0
					&& newRoom.join(nk, true).getCount() == 0) {
				tpush = new Message("AcceptTransfer");
				cc.getFilter();
				long dt = System.currentTimeMillis();
				nk.getVisitorInfo().setEndTime(dt);
				nk.addVisitorInfo(nk.getVisitorInfo());
				nk.closeSession();
				nk.flushPendingVisitorInfo();
				nk.getVisitorInfo().setRate(0);
				nk.getVisitorInfo().setStartTime(dt);
				nk.getVisitorInfo().setPickUpTime(dt);
				nk.getVisitorInfo().setParentSessionId(nk.getVisitorInfo().getId());
				nk.getVisitorInfo().setId(UUID.randomUUID().toString());
				push.incrementStaffCounter();
				if (!newRoom.equals(oldRoom)) {
					oldRoom.leave(nk.getAttachment(), true);
				}
				nk.setStaffClient(push);
				nk.sendToConnection(msg);
				tpush.putAttribute("old_staff", oldStaff);
				tpush.putAttribute("client", clientName);
				tpush.putAttribute("sid", nk.getSessionId());
				tpush.putAttribute("r", newRoomId);
				tpush.putAttribute("tid", nk.getVisitorInfo().getId());
				tpush.addChild(nk.buildVisitorMessage());
				tpush.addChild(nk.buildTranscriptMessage());
				push.getConnection().send(tpush);
			} else {
				resultCode = 2;
			}
		} else {
			resultCode = 2;
		}

		if (resultCode != 0) {
			nk.setStaffClient(t);
		}

		Message rsp = new Message("TransferStaff");
		rsp.putAttribute("result", String.valueOf(resultCode));
		rsp.putAttribute("u",
				clientName);
		rsp.putAttribute("nk", nk.getNickname());
		rsp.putAttribute("sid", nk.getSessionId());
		t.getConnection().send(rsp);

		if (resultCode == 0) {
			cc.broadcastToSessions(nk.buildSessionMessage().clone());
			msg.putAttribute("olds", oldStaff);
			msg.putAttribute("ns", push.getUserId());
			cc.getFilter();
			msg.putAttribute("t", String.valueOf(System.currentTimeMillis()));
			msg.putAttribute("rid", String.valueOf(newRoom.getRoomId()));
			msg.putAttribute("rname", newRoom.getName());
			msg.removeAttribute("result");
			t.getGroupRef().broadcastToSessions(msg);

		}
		log.info("Staff (" + oldStaff + ") transfer client(" + clientName
				+ ") to new staff(" + newStaff + ") -- " + resultCode);

	}

}
