package unnamed;

import org.apache.log4j.Logger;

import com.alsara.core.util.EventDispatcher;
import com.alsara.core.util.LogEvent;
import com.alsara.core.util.LoggerAdapter;

/**
 * Takes a message that no link of the {@link FilterChain} accepted: it is logged and dropped.
 */
public class ErrorMessageHandler {
	private final static Logger logger = Logger.getLogger(ErrorMessageHandler.class);

	public final void handle(ClientSession session, Object message) {
		EventDispatcher.getInstance().dispatch(new LogEvent(new LoggerAdapter(logger), "No handler for message from :"+session.getRemoteAddress()+" -- "+message, 2));
	}
}
