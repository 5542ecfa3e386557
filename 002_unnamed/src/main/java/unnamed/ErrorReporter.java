/*
 * Sends internal processing errors to the shared event dispatcher as log events.
 */
package unnamed;

import org.apache.log4j.Logger;

import com.alsara.core.util.EventDispatcher;
import com.alsara.core.util.LogEvent;
import com.alsara.core.util.LoggerAdapter;

/**
 * A helper class to record internal errors
 * 
 *
 */
public class ErrorReporter{
	private final static Logger logger = Logger.getLogger(ErrorReporter.class);
	public final void reportError(ClientSession session,Object message,Throwable ex){
		// The log text combines the remote address, the message and the throwable, and is sent at
		// level 2.
		EventDispatcher.getInstance().dispatch(new LogEvent(new LoggerAdapter(logger), "Error message processing from :"+session.getRemoteAddress()+" ,error catched -- "+message+" -- "+ex,2));
	}
}
