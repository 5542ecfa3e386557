/*
 * Relays a bot login message: the numeric "t" attribute selects a staff session, which must be
 * bound to the sending connection. Once that check passes, the session is marked idle and the same
 * message object is sent to every session of every chat group.
 */
package unnamed;

import org.apache.log4j.Logger;

import com.alsara.jchat.AppConfig;

public final class BotLoginHandler implements MessageHandler
{
	private static Logger LOG = Logger.getLogger(BotMessageHandler4.class);
	
	public final void handle(ClientSession s, Object arg)
	{
		Message msg = (Message) arg;
		int botChatId;
		String t;

		t = msg.getAttribute("t").getValue();
		botChatId = Integer.parseInt(t);

		msg.getAttribute("a");

		StaffSession botClient = AppConfig.findStaffByType(botChatId);

		if (botClient == null)
		{
			LOG.error("Invalid bot message -- Bot Login, connection close");

			return;
		}

		// A known id arriving on another connection is dropped with only a log entry.
		if (!botClient.getConnection().equals(s))
		{
			LOG.error("Invalid bot message -- Bot Login, connection close");

			return;
		}

		// forward the message to every session of every group

		botClient.markIdle();

		ChatService[] groups = ChatService.getAll();

		for (int i = 0; i < groups.length; i++)
		{
			ChatService group = groups[i];
			ChatClient[] admins = group.getSessions();

			for (int f = 0; f < admins.length; f++)
			{

				ChatClient admin = admins[f];

				admin.getConnection().send(msg);
			}
		}
	}
}
