/*
 * Answers a daemon client ping by finding the chat session attached to the connection. If daemon
 * clients are disabled in the room, it sends the queue setting, closes the request and logs the
 * rejection. Otherwise it touches the session.
 */
package unnamed;

import org.apache.log4j.Logger;

/**
 * This class will handle Daemon Client poll request
 * @see  AbstractClientMessageHandler
 * 
 *
 */

public class DcPingHandler extends AbstractClientMessageHandler{
	private static Logger logger = org.apache.log4j.Logger.getLogger(DcPingHandler.class);
	@Override
	public final void handle(ClientSession session, Object message){
			// Pings without an attached chat session are ignored.
			ChatSession chatSession = ChatSession.lookup(session.getAttachment());
			if(chatSession == null)
				return;
			ChatService room = chatSession.getRoom();
			if(!room.isDcEnabled()){
				Message wmsg=SettingsRegistry.queueSetting;
				chatSession.getRequest().send(wmsg);
				chatSession.getRequest().close2(0);
				room.log.info(new StringBuilder("Reject the connection -- dc isn't enabled -- ").toString());
				return;
			}else{
				// Refreshes the activity of the session.
				chatSession.touch();
				logger.debug(new StringBuilder("dc ping the server :").append(chatSession.getVisitorId()).toString());
			}
			return;
	}
}
