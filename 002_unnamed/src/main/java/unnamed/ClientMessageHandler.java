/*
 * Forwards a chat line from a visitor to the staff member serving them, and records it. The
 * incoming Message is stamped with client, session, nickname, staff and start-time attributes,
 * then cloned. The text is decoded if the group is encrypted, and trailing encoded CRs and spaces
 * are trimmed. Empty text stops processing before anything is sent. The staff connection then gets
 * its copy (re-encoded for encrypted groups), and the client's own history gets the plain copy.
 * Any matching transcript bucket of the type-0 staff session gets an "MC" message, and a
 * transcript entry is stored and logged.
 */
package unnamed;

import java.util.Date;

import org.apache.log4j.Logger;

import com.alsara.jchat.AppConfig;

public class ClientMessageHandler extends AbstractClientMessageHandler {
	private static Logger logger = Logger.getLogger(ClientMessageHandler.class);
	@Override
	public final void handle(ClientSession remote, Object message0) {
		Message wMsg = (Message)message0;
		// Lookup the client
		ChatClient client = null;
		// Messages from unknown senders, from non-visitors, or from visitors without an assigned
		// staff member are dropped silently.
		if((client = findUser(remote, message0)) == null) return;
		if(!client.isVisitor()) return;
		
		// Get the chat room
		ChatService group = client.getGroupRef();
		
		// Lookup which staff the client is connected to
		ChatClient staff = null;
		if((staff = client.getStaffClient()) == null) return;
		
		String wImageKey,wHTMLMessage = wImageKey = null;
		String message = null;
		
		message = wMsg.getAttribute("msg").getValue();
		
		String wClientName = client.getUserId();
		String wClientNickName = client.getNickname();
		String wStaffName = staff.getUserId();
		
		// These attributes go in before the clones below, so the staff copy and the client copy
		// both carry them.
		wMsg.putAttribute("client", wClientName);
        wMsg.putAttribute("sid", client.getSessionId());
        wMsg.putAttribute("nk", wClientNickName);
        wMsg.putAttribute("staff", wStaffName);
        wMsg.putAttribute("start_time", String.valueOf(System.currentTimeMillis()));
        
		// Copy of the message for the staff
		Message staffMessage = wMsg.clone();
		if(group.isEncrypted())
			message = client.decodeUrl(message);
		
		// CR is trimmed before space, so "a%20%0D" becomes "a%20" and then "a", while "a%0D%20"
		// becomes "a%0D".
		message = trimTrailing(message, "%0D");//trim trailing \r
		message = trimTrailing(message, "%20");//trim " "
		if(message.length() == 0) 
			return;
		
		// The URL-decoded UTF-8 text is used only for the "MC" message, the transcript and the
		// log. The forwarded copies keep the encoded form.
		String staffmsg = ChatService.urlDecodeUtf8(message);
		
		String unicodeMessage = "";
		if(group.isEncrypted()) 
			unicodeMessage = staff.encodeUrl(message);
		else 
			unicodeMessage = message;
		
		staffMessage.getAttribute("msg").setValue(unicodeMessage);
		staff.getConnection().send(staffMessage);
		
		Message clientMessageResponse = wMsg.clone();
		clientMessageResponse.getAttribute("msg").setValue(message);
		client.addMessage(clientMessageResponse);
		
		Message staffMessageResponse = new Message("MC");
		
		// Each transcript bucket whose trimmed message equals the client id, ignoring case, gets
		// the same "MC" object filled and sent again.
		StaffSession ss = AppConfig.findStaffByType(0);
		if(ss!=null){
			
			TranscriptBucket[] wRms = ss.getRooms();
			for(int ss_index = 0; ss_index<wRms.length; ss_index++){
				
				TranscriptBucket wRn = wRms[ss_index];
				String wDisplayNickName = wRn.getMessage();
				if(wDisplayNickName.trim().equalsIgnoreCase(client.getUserId() )){
					staffMessageResponse.putAttribute("msgr", wRn.getName());
					staffMessageResponse.putAttribute("t", "0");
					staffMessageResponse.putAttribute("a", ss.getAccount());
					staffMessageResponse.putAttribute("msg", staffmsg);
					staffMessageResponse.putAttribute("fm", client.getUserId());
					staffMessageResponse.putAttribute("to", staff.getStats().getName());
		    		
					ss.getConnection().send(staffMessageResponse);
				
				}
					
			}
			
			
		}
		
		Date date = new Date();
        // The date and time strings come from the group's filter, so their format follows that
        // group.
        TranscriptEntry entry = new TranscriptEntry(
        		group.getFilter().formatDate(date),
        		group.getFilter().formatTime(date),
        		client.getNickname(),
				staff.getUserId(),
				staffmsg,
				1
				);
        client.getVisitorInfo().addTranscriptContent(entry);
        logger.info("Client (" + wClientName + ") says to Staff (" + wStaffName + "): "+staffmsg);
		
	}
	
    /**
     * Repeatedly strips the suffix while it ends the string. A string no longer than the suffix is
     * returned unchanged, so "ab%0D%0D" gives "ab" but "%0D" stays "%0D".
     */
    private static String trimTrailing(String text, String suffix) {
        String s = text;
        int suffixLength = suffix.length();
        if (s.length() <= suffixLength) {
            return s;
        }

        while (s.lastIndexOf(suffix) == s.length() - suffixLength) {
            s = s.substring(0, s.length() - suffixLength);
            if (s.length() <= suffixLength) {
                return s;
            }
        }
        return s;
    }
}
