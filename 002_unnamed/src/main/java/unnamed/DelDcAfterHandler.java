/*
 * Handles a DelDC request. If the group has dc disabled, it rejects the client by sending the
 * queue setting and closing. Otherwise it tells every online staff member with a DelDC carrying
 * the session id, then drops the transcript stored under the client's IP.
 */
package unnamed;

import org.apache.log4j.Logger;

public class DelDcAfterHandler extends AbstractClientMessageHandler {
    
	static {
		Logger.getLogger(DelDcAfterHandler.class);
	}

    @Override
    public final void handle(ClientSession session, Object msg) {
	int idx = 0;

	// The connection's attachment is the key for the chat session. An unknown key ends the call
	// with no reply.
	ChatSession chatSession = ChatSession.lookup(session.getAttachment());
	if ( chatSession == null ) {
	    return;
	}
	
	ChatService group = chatSession.getRoom();
	ChatClient[] onlines = group.getOnlineStaffArray();
	int onCount = onlines.length;

	Message dc;
	if ( !group.isDcEnabled() ) {
		Message enableDcSetting = SettingsRegistry.queueSetting;
		// A failed send is ignored so that close2 still runs.
		try {
			chatSession.getRequest().send(enableDcSetting);
		} catch ( Exception ex ){}
		chatSession.getRequest().close2(0);
		group.log.info("Reject the connection -- dc isn't enabled -- ");
	    return;
	}
	
	dc = new Message("DelDC");
	dc.putAttribute("sid", chatSession.getSessionId());
	// The same DelDC instance is sent to each staff connection.
	for ( idx = 0; idx < onCount; idx++ ) {
		onlines[idx].getConnection().send(dc);
		
	}
	chatSession.getRoom().removeTranscript(chatSession.getIp());
	
    }
}
