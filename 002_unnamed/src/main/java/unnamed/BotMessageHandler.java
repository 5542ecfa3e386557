/*
 * Answers a bot's request for the online staff list. The bot is located by the numeric "t" and
 * must be the sender's own connection. The room named by "msgr" gives the group, and a clone of
 * the request carrying the list in "os" goes back to the bot's connection.
 */
package unnamed;

import java.util.StringTokenizer;

import org.apache.log4j.Logger;

import com.alsara.jchat.AppConfig;

public final class BotMessageHandler implements MessageHandler {
	
	
	private static Logger logger = Logger.getLogger(BotMessageHandler4.class);

	public final void handle(ClientSession session, Object msg)  {

		int botId;
		ChatService group;
		StaffSession staffSession;

		Message request = (Message) msg;
		// A non-numeric "t" makes parseInt throw NumberFormatException.
		botId = Integer.parseInt(request.getAttribute("t").getValue());
		request.getAttribute("a");
		staffSession = AppConfig.findStaffByType(botId);
		
		// If the bot is unknown or bound to another connection, the handler only logs and returns,
		// so no reply is sent.
		if ( staffSession == null || !staffSession.getConnection().equals(session) ) {
			logger.error("Invalid bot message -- personal info, connection close");
			return;
		}
			
		TranscriptBucket transcript = staffSession.findRoom(request.getAttribute("msgr").getValue());

		if ( transcript == null ) {
			return;
		}
		
		group = transcript.getGroup();

		ChatClient[] onlines = group.getOnlineStaffArray();
		
		Message r0 = request.clone();
		int len = onlines.length;
		StringBuffer r = new StringBuffer();
		// Builds entries of the form name(roomA roomB), joined by commas with none after the last.
		// Example: two staff with entries "r1,r2" and "r3" give "A(x y),B(z)".
		for ( int i = 0; i < len; i++ ) {
			StringBuffer sb = new StringBuffer();
			sb.append(onlines[i].getStats().getName())
				.append("(");
			
			String argKeys = onlines[i].getStats().getEntries();
			StringTokenizer st = new StringTokenizer(argKeys, ",");
			while ( st.hasMoreTokens() ) {
				sb.append(group.findRoom((String) st.nextElement()).getName());
				if ( st.hasMoreTokens() ) {
					sb.append(" ");
				}
			}
			sb.append(")");

			if ( (i + 1) != len ) {
				sb.append(",");
			}
			
			r.append(sb.toString());
		}
		
		r0.putAttribute("os", r.toString());
		staffSession.getConnection().send(r0);
		
	}

}
