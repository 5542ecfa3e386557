/*
 * Runs a background loop that wakes every 60 seconds. Each pass pings clients on filtered sessions
 * and kills those idle longer than the user timeout, then kills DC sessions older than that
 * timeout. It then lets each chat group purge expired blocks and reset its rooms, and finally
 * gives every still-pending connection a timeout check. An exception in any step is logged and
 * skips the rest of that pass, and an interrupt ends the loop.
 */
package unnamed;

import com.alsara.core.util.EventDispatcher;
import com.alsara.core.util.LogEvent;
import com.alsara.core.util.LoggerAdapter;
import com.alsara.jchat.AppConfig;
import org.apache.log4j.Logger;

public class MonitorThread extends Thread
{
	private static final Logger logger = Logger.getLogger(MonitorThread.class);

	public void run()
	{
		while (!Thread.currentThread().isInterrupted())
		{
			try
			{
				Thread.sleep(60000);
				ChatClient client;
				int i;

				ChatClient[] clients = ChatClient.getAllClients();
				long currentTimeMillis = System.currentTimeMillis();

				for (ChatClient each : clients)
				{
					if ((client = each) != null)
					{
						//heartbeat
						if (client.getConnection() instanceof FilteredSession)
						{
							client.getConnection().send(PingHandler.pingMessage);
						}
						
						boolean shouldKill = false;

						// userTimeout is in seconds: with 300, a client whose last activity is
						// more than 300000 ms old is killed.
						if (currentTimeMillis - client.getLastActivityTime() > AppConfig.userTimeout * 1000)
						{
							shouldKill = true;						

							EventDispatcher.getInstance().dispatch(new LogEvent(
									new LoggerAdapter(logger), "Ping time out, kill the connection:" + client.getUserId()
								, 2));
						}

						if (shouldKill)
						{
							// Filtered sessions are sent the limit setting before being killed;
							// other clients are killed through their attachment.
							if (client.getConnection() instanceof FilteredSession)
							{
								client.getConnection().send(SettingsRegistry.limitSetting);
								SettingsRegistry.killConnection(client.getConnection());
							}
							else
							{
								SettingsRegistry.killConnection(client.getAttachment());
							}
						}
					}
				}

				//dc
				checkDcTimeouts();				
				// core task
				ChatService[] groups;
				int groupCount = (groups = ChatService.getAll()).length;
				for (i = 0; i < groupCount; ++i)
				{
					ChatService group = groups[i];
					group.purgeExpiredBlocks();
					group.resetRooms();
				}

				// The pending connections are copied to an array first, so the checks run over a
				// fixed snapshot.
				IdleSessionChecker[] checkers = (IdleSessionChecker[]) ConnectionLimiter.activeConnections.values().toArray(new IdleSessionChecker[0]);
				long time = System.currentTimeMillis();

				for (IdleSessionChecker s : checkers)
				{
					s.checkTimeout(time);
				}

				
			}
			catch (Exception e)
			{
				if (e instanceof InterruptedException)
				{
					// Restoring the interrupt flag makes the while condition stop the loop.
					Thread.currentThread().interrupt();
				}

				EventDispatcher.getInstance().dispatch(new LogEvent(
						new LoggerAdapter(logger), "Monitor user task error: " + e, 2));
			}						
		}
	}

	private static void checkDcTimeouts()
	{
		ChatSession s;
		ChatSession[] dc = ChatSession.getAll();

		long currentTimeMillis = System.currentTimeMillis();

		//dc
		for (int i = 0; i < dc.length; i++)
		{
			if ((s = dc[i]) != null)
			{
				boolean shouldKill = false;

				// Age counts from creation, not from activity, so a DC session is killed once it
				// is older than the timeout, however active it is.
				if (currentTimeMillis - s.getCreatedAt() > AppConfig.userTimeout * 1000)
				{
					shouldKill = true;						

					EventDispatcher.getInstance().dispatch(new LogEvent(
							new LoggerAdapter(logger), "DCPing time out, kill the DCconnection:" + s.getSessionId()
						, 2));
				}

				// if killed
				if (shouldKill)
				{
					logger.info("dc shouldkill");
					
					if (s.getRequest() instanceof FilteredSession)
					{
						s.getRequest().send(SettingsRegistry.limitSetting);
						SettingsRegistry.killConnection(s.getRequest());
					}
					else
					{
						SettingsRegistry.killConnection(s.getOwner());
					}


				}
			}
		}
	}
}
