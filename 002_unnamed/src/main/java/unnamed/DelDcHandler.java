/*
 * Processes a DelDC request from a client connection. Disabled dc leads to the queue setting and a
 * close. Enabled dc leads to a DelDC notice with the session id for online staff and removal of
 * the IP-keyed transcript.
 */
package unnamed;

import org.apache.log4j.Logger;

public class DelDcHandler extends AbstractClientMessageHandler {


	static {
		Logger.getLogger(DelDcHandler.class);
	}
	
	@Override
	public final void handle(ClientSession session, Object msg) {
		
		// The chat session is found through the connection's attachment. Without one, nothing is
		// sent or removed.
		ChatSession chatSession = ChatSession.lookup(session.getAttachment());
		if ( chatSession == null ) {
			return;
		}
		
		int idx = 0;

		ChatService group = chatSession.getRoom();
		ChatClient[] onlines = group.getOnlineStaffArray();
		int onCount = onlines.length;

		Message dc;
		if ( !group.isDcEnabled() ) {
			Message enableDcSetting = SettingsRegistry.queueSetting;
			// A failed send is ignored so that the connection is closed either way.
			try {
				chatSession.getRequest().send(enableDcSetting);
			} catch ( Exception ex ){}
			chatSession.getRequest().close2(0);
			group.log.info("Reject the connection -- dc isn't enabled -- ");
			return;
		}
		
		dc = new Message("DelDC");
		dc.putAttribute("sid", chatSession.getSessionId());
		// Every online staff member gets the same DelDC. The transcript is removed by IP once.
		for ( idx = 0; idx < onCount; idx++ ) {
			onlines[idx].getConnection().send(dc);
					
		}
		chatSession.getRoom().removeTranscript(chatSession.getIp());
		
	}
}
