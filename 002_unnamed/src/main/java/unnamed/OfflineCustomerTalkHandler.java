/*
 * Relays one chat line from a client to its assigned staff member, then closes the client's
 * session once output is flushed. The "msg" text is decoded when the group is encrypted, stripped
 * of trailing encoded carriage returns and spaces, encoded again for the staff and sent. A copy
 * goes into the client's history, to watchers in the rooms of the type-0 staff session, into the
 * visitor transcript and into the log. A missing client closes the session with code 1; a missing
 * staff or empty text closes it with code 0.
 */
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

		ChatService g = client.getGroupRef();
		ChatClient staff = client.getStaffClient();
		if (staff == null) {
			session.close2(0);
			return;
		}

		String ct;
		ct = message.getAttribute("msg").getValue();
		String c = client.getUserId();
		String n = client.getNickname();
		String s = staff.getUserId();

		// Ids are stamped before cloning, so the staff copy and the history copy both carry
		// client, nk and staff.
		message.putAttribute("client", c);
		message.putAttribute("nk", n);
		message.putAttribute("staff", s);

		Message chatRequest = message.clone();

		if (g.isEncrypted()) {
			ct = client.decodeUrl(ct);
		}

		String mi = ct;
		// %0D is stripped before %20: "hi%20%0D" becomes "hi", but "hi%0D%20" only loses %20 and
		// keeps "hi%0D".
		mi = trimSuffix(mi, "%0D");
		mi = trimSuffix(mi, "%20");
		// Only an empty text stops here; trimSuffix never empties a non-empty string, so "%20"
		// alone is still forwarded.
		if (mi.length() == 0) {
			session.close2(0);
			return;
		}


		// The URL-decoded UTF-8 form goes only to the transcript entry and the log; history and
		// watchers get mi as it stands.
		String miCompare = ChatService.urlDecodeUtf8(mi);

		String staffMessage;
		if (g.isEncrypted()) {
			// Encoded with the staff client's encodeUrl, just as the incoming text was decoded
			// with the client's decodeUrl.
			staffMessage = staff.encodeUrl(mi);
		} else {
			staffMessage = mi;
		}


		chatRequest.getAttribute("msg").setValue(staffMessage);
		staff.getConnection().send(chatRequest);

		// Add one message to history
		Message history = message.clone();
		history.getAttribute("msg").setValue(mi);
		client.addMessage(history);

		// Forward the message to the room members watching this client
		Message mc = new Message("MC");
		// Each room whose message value, trimmed, equals the client's user id ignoring case gets
		// the same mc object, with msgr set to that room's name.
		StaffSession ss = AppConfig.findStaffByType(0);
		TranscriptBucket[] rms = ss.getRooms();
		for (int i = 0; i < rms.length; i++) {
			TranscriptBucket crm = rms[i];
			if (crm.getMessage().trim().equalsIgnoreCase(client.getUserId())) {
				mc.putAttribute("msgr", crm.getName());
				mc.putAttribute("t", "0");
				mc.putAttribute("a", ss.getAccount());
				mc.putAttribute("msg", mi);
				mc.putAttribute("fm", client.getNickname());// nickname
				mc.putAttribute("to", staff.getStats().getName());
				ss.getConnection().send(mc);
			}
		}

		Date now = new Date();
		TranscriptEntry te = new TranscriptEntry(g.getFilter().formatDate(now), g.getFilter().formatTime(now), client
				.getNickname(), staff.getUserId(), miCompare, 1);

		client.getVisitorInfo().addTranscriptContent(te);


		logger8.info(new StringBuilder("Client (").append(c).append(") says to Staff (").append(s)
				.append("): ").append(miCompare).toString());


		Message goodBye;
		// Messages queued for the client are sent before the session closes after flushing.
		if ((goodBye = client.flushMessages()) != null)
			session.send(goodBye);

		session.closeAfterFlush(0);
	}

	// strips repeated trailing occurrences of aTrim
	private static String trimSuffix(String aStr, String aTrim) {
		String str = aStr;
		int i = aTrim.length();

		// A string no longer than the suffix is returned unchanged, and the loop stops once the
		// rest is that short: "a%20%20" becomes "a", but "%20%20" stops at "%20".
		if (str.length() <= i)
			return str;

		// The last index equals length minus suffix length only when the string ends with the
		// suffix.
		while (str.lastIndexOf(aTrim) == str.length() - i) {
			str = str.substring(0, str.length() - i);
			if (str.length() <= i) {
				break;
			}
		}
		return str;
	}

}
