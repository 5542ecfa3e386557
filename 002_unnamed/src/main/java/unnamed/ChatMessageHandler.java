/*
 * Relays a staff member's chat line to one customer in a room. The text is decoded from the
 * staff's encoding, stripped of trailing encoded CR and space, re-encoded for the customer and
 * sent. It is then stored on the client, mirrored to the type-0 staff session's matching rooms,
 * added to the visitor transcript and logged. Non-staff senders, unknown rooms or customers, and
 * empty lines end the call silently.
 */
package unnamed;

import java.util.Date;

import org.apache.log4j.Logger;

import com.alsara.jchat.AppConfig;

public class ChatMessageHandler extends AbstractClientMessageHandler {
	
	private static Logger logger = Logger
			.getLogger(ChatMessageHandler.class);

	@Override
	public final void handle(ClientSession session, Object arg) {
		Message msg = (Message) arg;
		ChatClient staff = null;
		// check current client user whether is logged in, if not, ignore
		// the request
		if ((staff = findUser(session, arg)) == null) {
			return;
		}
		
        if (!staff.isStaff()) {
            return;
        }
		
		ChatService group = staff.getGroupRef();
		// chat message to send
		String message = msg.getAttribute("msg").getValue();

		String clientSid = msg.getAttribute("client").getValue();

		// get operator name
		String operator = staff.getStats().getName();
		Room room = null;

		// 跟单个对象说话
		round: {
			if ((room = group.findRoom(msg.getAttribute("r").getValue())) == null) {
				return;
			}
			ChatClient client = null;
			if ((client = room.getClientBySid(clientSid)) == null) {

				logger.debug("customer is not exist, can't send message  -- "
						+ clientSid);
				return;
			}

            // Set before both clones, so the message sent and the one stored both carry the
            // operator and send time.
            msg.putAttribute("staff", operator);
            msg.putAttribute("start_time", String.valueOf(System.currentTimeMillis()));

			Message newMessage = msg.clone();

			if (group.isEncrypted()) {
                message = staff.decodeUrl(message);
            }

			message = trimSuffix(message, "%0D");
			message = trimSuffix(message, "%20");

			// Only a message that was empty to begin with ends here, since trimSuffix never turns
			// a non-empty string into an empty one.
			if (message.length() == 0) {
                return;
            }

			// This decoded text, not the encoded form, goes to the mirrored staff copy, the
			// transcript and the log.
			String msgStr1 = ChatService.urlDecodeUtf8(message);

			// The customer gets text in its own encoding, while the stored copy below keeps the
			// staff-decoded form.
			String clientMessage = message;
			if (group.isEncrypted()) {
                clientMessage = client.encodeUrl(message);
            }
			
			newMessage.putAttribute("msg", clientMessage);
			
			client.sendToConnection(newMessage);
			Message pushedMessage = msg.clone();
			pushedMessage.putAttribute("msg", message);
			client.addMessage(pushedMessage);
			
			//send to other staff from route
			Message chatResponse = new Message("MC");
			StaffSession faSession = AppConfig.findStaffByType(0);
			if (faSession != null) {
				TranscriptBucket[] mr = faSession.getRooms();
				for (int k = 0; k < mr.length; k++) {
					TranscriptBucket rr = mr[k];
					// The room member's message (the visitor it follows) is trimmed and compared
					// without case. Every match is sent the same chatResponse object, with its
					// attributes overwritten.
					if (rr.getMessage().trim().equalsIgnoreCase(
							client.getUserId())) {
						chatResponse.putAttribute("msgr", rr.getName());
						chatResponse.putAttribute("t", "0");
						chatResponse.putAttribute("a", faSession.getAccount());
						chatResponse.putAttribute("msg", msgStr1);
						chatResponse.putAttribute("fm", staff.getStats()
								.getName());
						chatResponse.putAttribute("to", client.getUserId());
						faSession.getConnection().send(chatResponse);
					}
				}
			}

			// 5. create transcript entry, add to the client's transcript
			Date timestamp = new Date();
			TranscriptEntry transcriptEntry = new TranscriptEntry(group
					.getFilter().formatDate(timestamp),
					group.getFilter().formatTime(timestamp), staff.getUserId(), client.getSessionId(),
					msgStr1, 0);

			ChatVisitorInfo cv = client.getVisitorInfo();
			cv.addTranscriptContent(transcriptEntry);

			ChatVisitorInfo cv1 = client.getVisitorInfo();
			// Records when staff answered this visitor.
			cv1.addResponseTimestamp(System.currentTimeMillis());

			// 6. log message
			logger.info(
					"Staff (" + operator + ") says to  Client ("
							+ clientSid + "): " + msgStr1);
		}
	}

	/**
	 * Strips every trailing copy of suffix but never shortens text to the suffix length or below.
	 * For example, "hi%20%20" with "%20" gives "hi", while "%20%20" stops at "%20" because the
	 * loop breaks at length 3, and "%20" alone is returned as is.
	 */
	private static String trimSuffix(String text, String suffix) {

		String result = text;
		
		int suffixLength = suffix.length();
		if (result.length() <= suffixLength) {
			return result;
		}

		while (result.lastIndexOf(suffix) == result.length() - suffixLength) {
			result = result.substring(0, result.length() - suffixLength);
			if (result.length() <= suffixLength) break;
		}

		return result;
	}

}
