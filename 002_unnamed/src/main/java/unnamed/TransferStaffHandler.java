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
		ChatGroup cc = t.getGroup();
		String oldStaff = t.getUserId();
		String containerName = msg.getAttribute("client").getValue();
		String oldRoomName = msg.getAttribute("r").getValue();
		String oldCaseid = msg.getAttribute("nr").getValue();
		String newStaff = t.getUserId();
		Room oldRoom = cc.findRoom(oldRoomName);
		Room newRoom = cc.findRoom(oldCaseid);
		ChatClient nk = oldRoom.getClientByName(containerName);

		Message tpush = null;
		boolean isRoomTransmit = false;
		if (msg.getAttribute("trn") != null) {
			isRoomTransmit = true;
		}

		if (isRoomTransmit) {
			nk.setRoomTransfer(true);
			nk.setStatus(0);
			msg.putAttribute("trn", newRoom.getName());

			if (newRoom.join(nk, true).getResult() == 0) {
				nk.setTransferMessage(msg.clone());
				cc.getFilter();
				long dt = System.currentTimeMillis();
				nk.getSessionRecord().setEndTime(dt);
				nk.archiveSession(nk.getSessionRecord());
				nk.resetHistory();
				nk.resetStatistics();
				nk.getSessionRecord().setStartTime(dt);
				nk.getSessionRecord().setParentSessionId(nk.getSessionRecord().getId());
				nk.getSessionRecord().setId(UUID.randomUUID().toString());
				nk.setStaff((ChatClient) null);
				if (!newRoom.equals(oldRoom)) {
					oldRoom.leave(nk.getConnection(), false);
				}
			}
			return;
		}
		String nsg = msg.getAttribute("staff").getValue();
		ChatClient push = cc.findOnlineStaff(nsg);
		nk.setStaff(push);
		if (!nsg.toLowerCase().equals(newStaff.toLowerCase())
				&& (nk != null)) {
			if (push == null) {
				resultCode = 1;
			} else if (nk.getTransferMode() != 0
					&& newRoom.join(nk, true).getResult() == 0) {
				tpush = new Message("AcceptTransfer");
				cc.getFilter();
				long dt = System.currentTimeMillis();
				nk.getSessionRecord().setEndTime(dt);
				nk.archiveSession(nk.getSessionRecord());
				nk.resetHistory();
				nk.resetStatistics();
				nk.getSessionRecord().setRate(0);
				nk.getSessionRecord().setStartTime(dt);
				nk.getSessionRecord().setPickUpTime(dt);
				nk.getSessionRecord().setParentSessionId(nk.getSessionRecord().getId());
				nk.getSessionRecord().setId(UUID.randomUUID().toString());
				push.increaseChatCount();
				if (!newRoom.equals(oldRoom)) {
					oldRoom.leave(nk.getConnection(), true);
				}
				nk.setStaff(push);
				nk.setTransferMessage(msg);
				tpush.putAttribute("old_staff", oldStaff);
				tpush.putAttribute("client", containerName);
				tpush.putAttribute("sid", nk.getSessionId());
				tpush.putAttribute("r", oldCaseid);
				tpush.putAttribute("tid", nk.getSessionRecord().getId());
				tpush.addChild(nk.getClientInfo());
				tpush.addChild(nk.getChatHistory());
				push.getSession().send(tpush);
			} else {
				resultCode = 2;
			}
		} else {
			resultCode = 2;
		}

		if (resultCode == 2) {
			nk.setStaff(t);
		}

		Message rsp = new Message("TransferStaff");
		rsp.putAttribute("result", String.valueOf(resultCode));
		rsp.putAttribute("u",
				containerName);
		rsp.putAttribute("nk", nk.getNickname());
		rsp.putAttribute("sid", nk.getSessionId());
		t.getSession().send(rsp);

		if (resultCode == 0) {
			cc.broadcastToSessions(nk.buildStatusMessage().clone());
			msg.putAttribute("olds", oldStaff);
			msg.putAttribute("ns", push.getUserId());
			cc.getFilter();
			msg.putAttribute("t", String.valueOf(System.currentTimeMillis()));
			msg.putAttribute("rid", String.valueOf(newRoom.getRoomId()));
			msg.putAttribute("rname", newRoom.getName());
			msg.removeAttribute("result");
			t.getGroup().broadcastToSessions(msg);

		}
		log.info("Staff (" + oldStaff + ") transfer client(" + containerName
				+ ") to new staff(" + nsg + ") -- " + resultCode);

	}

}
