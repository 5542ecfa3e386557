package unnamed;

import com.alsara.jchat.AppConfig;

import java.util.Date;

import org.apache.log4j.Logger;

public final class OfflineCustomerTalkHandler extends ClientCommandHandler {

    private static Logger logger8 = Logger.getLogger(StaffRequestHandler.class);


	@Override
	public final void handle(ClientSession session, Object packet) {
		Message message = (Message) packet;

		ChatClient client;
		if ((client = findClient(session, packet)) == null) {
			logger8.error("error message from offineCustomerTalk, can't find the user");
			session.close2(1);
			return;
		}

		ChatGroup g = client.getGroup();
		ChatClient staff = client.getStaff();
		if (staff == null)
			return;

		String ct;
		ct = message.getAttribute("msg").getValue();
		String c = client.getName();
		String n = client.getNickname();
		String s = staff.getName();

		message.putAttribute("client", c);
		message.putAttribute("nk", n);
		message.putAttribute("staff", s);

		Message chatRequest = message.clone();

		if (g.isEncryptionEnabled()) {
			ct = client.decodeMessage(ct);
		}

		String mi = ct;
		mi = trimSuffix(mi, "%0D");
		mi = trimSuffix(mi, "%20");
		if (mi.length() == 0)
			return;


		String miCompare = ChatGroup.urlDecodeUtf8(mi);

		String staffMessage;
		if (g.isEncryptionEnabled()) {
			staffMessage = staff.encodeMessage(mi);
		} else {
			staffMessage = mi;
		}


		chatRequest.getAttribute("msg").setName(staffMessage);
		staff.getSession().send(chatRequest);

		// Add one message to history
		Message history = message.clone();
		history.getAttribute("msg").setName(mi);
		client.addToHistory(history);

		// Forward the message to the room members watching this client
		Message mc = new Message("MC");
		StaffSession ss = AppConfig.getStaffSession(0);
		RoomMember[] rms = ss.getRooms();
		for (int i = 0; i < rms.length; i++) {
			RoomMember crm = rms[i];
			if (crm.getUserName().trim().equalsIgnoreCase(client.getName())) {
				mc.putAttribute("msgr", crm.getMessenger());
				mc.putAttribute("t", "0");
				mc.putAttribute("a", ss.getAccount());
				mc.putAttribute("msg", mi);
				mc.putAttribute("fm", client.getNickname());// nickname
				mc.putAttribute("to", staff.getStaffInfo().getStaffId());
				ss.getConnection().send(mc);
			}
		}

		Date now = new Date();
		TranscriptEntry te = new TranscriptEntry(g.getFilter().formatDate(now), g.getFilter().formatTime(now), client
				.getNickname(), staff.getName(), miCompare, 1);

		client.getTranscript().addTranscriptContent(te);


		logger8.info(new StringBuilder("Client (").append(c).append(") says to Staff (").append(s)
				.append("): ").append(miCompare).toString());


		Message goodBye;
		if ((goodBye = client.getPendingReply()) != null)
			session.send(goodBye);

		session.closeAfterFlush(0);
	}

	// strips repeated trailing occurrences of aTrim
	private static String trimSuffix(String aStr, String aTrim) {
		String str = aStr;
		int i = aTrim.length();

		if (str.length() <= i)
			return str;

		while (str.lastIndexOf(aTrim) == str.length() - i) {
			str = str.substring(0, str.length() - i);
			if (str.length() <= i) {
				break;
			}
		}
		return str;
	}

}
