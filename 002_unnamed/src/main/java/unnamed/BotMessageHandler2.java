/*
 * Handles a bot status message. It first checks that the message arrived over the connection
 * registered for the bot type "t". It then marks the bot busy or idle and relays the unchanged
 * message to every session of every ChatService. A message from any other connection is logged and
 * dropped.
 */
package unnamed;

import org.apache.log4j.Logger;

import com.alsara.jchat.AppConfig;

public final class BotMessageHandler2 implements MessageHandler {

	private static Logger log = Logger.getLogger(BotMessageHandler4.class);
	@Override
	public void handle(ClientSession session, Object attachment) {
		Message message = (Message) attachment;
		final String t = message.getAttribute("t").getValue();
		message.getAttribute("a");
		// A non-numeric "t" throws NumberFormatException here, before the connection check.
		int id = Integer.parseInt(t);
		int requestId = 0;
		if(message.getAttribute("r")!=null){
			requestId = Integer.parseInt(message.getAttribute("r").getValue());
		}
		StaffSession staffSession = AppConfig.findStaffByType(id);
		if(staffSession==null || !staffSession.getConnection().equals(session)){
			log.error("Invalid bot message -- Bot Login, "
					+ "connection close");
			return;
		}
		// Request id 0, including an absent "r", marks the bot busy; any other value, such as 5,
		// marks it idle.
		if(requestId == 0){
			staffSession.markBusy();
		}else{
			staffSession.markIdle();
		}
		ChatService[] groups = ChatService.getAll();
		for (int i = 0; i < groups.length; i++) {
			ChatService chatGroup = groups[i];
			ChatClient[] admins = chatGroup.getSessions();
			for (int k = 0; k < admins.length; k++) {
				ChatClient admin = admins[k];
				admin.getConnection().send(message);
			}
		}
		
	}
}
