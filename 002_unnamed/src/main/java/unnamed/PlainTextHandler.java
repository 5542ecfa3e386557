/*
 * Replies with a "Plain" message carrying a plain-text value and the sid. Visitors get their own
 * URL-decoded value with an empty sid. Staff and admins name a transcript by "sid", and the value
 * is resolved through several fallbacks.
 */
package unnamed;

import com.alsara.jchat.metadata.Transcript;

import org.apache.log4j.Logger;

public class PlainTextHandler extends AbstractClientMessageHandler {

	static {
		Logger.getLogger(PlainTextHandler.class);
	}
	
    @Override
    public final void handle(ClientSession session, Object msg) {

        
    	Message pTextResponse;
    	String sid = "";  
    	String plain;
    	
    	Message request = (Message) msg;
    	ChatClient client = this.findUser(session, msg);
    	if ( client == null ) {
    		return;
    	}

        plain = "";
        // A client that is neither visitor, staff nor admin gets an empty "p" and an empty sid.
        if ( client.isVisitor() ) {
            ChatVisitorInfo visitor = client.getVisitorInfo();
            plain = ChatService.urlDecode(visitor.getPlain(), "utf-8");

        } else if ( client.isStaff() || client.isAdmin() ) {
            sid = request.getAttribute("sid").getValue();
            
            // Lookup order is the client's own transcript, then the group's cache, then the
            // database, and "" if all miss.
            Transcript transcript = client.findTranscript(sid);
            if ( transcript != null ) {
                plain = transcript.getPlain();
            }
            // An empty value from the transcript counts as missing, so the group cache is
            // consulted.
            if ( plain.length() == 0 ) {
                plain = client.getGroupRef().findTranscriptPlain(sid);
            }
            if ( plain == null ) {
                plain = client.getGroupRef().getDatabase().findByKey(sid);
            }
            if ( plain == null ) {
                plain = "";
            }
        }

        pTextResponse = new Message("Plain");
        pTextResponse.putAttribute("sid", sid);
        pTextResponse.putAttribute("p", plain);
        
        // "im" is echoed unchanged when the request has it.
        if ( request.getAttribute("im") != null ) {
        	pTextResponse.putAttribute("im", request.getAttribute("im").getValue());
        }
       
        client.getConnection().send(pTextResponse);
            
    }

}
