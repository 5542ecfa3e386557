package unnamed;

import org.apache.log4j.Logger;

import com.alsara.core.util.EventDispatcher;
import com.alsara.core.util.LogEvent;
import com.alsara.core.util.LoggerAdapter;
import com.alsara.jchat.AppConfig;

/**
 * Takes the "fmtinit" of the flash media transport, the child process ChatServer launches with the
 * primary server's host and port. Like the robot's "BI", only a new connection from the primary
 * host is taken; it leaves the idle list, so it stays open, and its start is logged.
 */
public class MediaTransportHandler implements MessageHandler {

	private static Logger logger = Logger.getLogger(MediaTransportHandler.class);

	public final void handle(ClientSession session, Object msg) {
		if (ConnectionLimiter.activeConnections.remove(session) == null || !AppConfig.isAllowedHost(session)) {
			EventDispatcher.getInstance().dispatch(new LogEvent(new LoggerAdapter(logger),
					"Invalid media transport message -- init, connection close", 0));
			session.close2(0);
			return;
		}
		EventDispatcher.getInstance().dispatch(new LogEvent(new LoggerAdapter(logger),
				"The flash media server started [" + session.getRemoteAddress() + "]", 1));
	}
}
