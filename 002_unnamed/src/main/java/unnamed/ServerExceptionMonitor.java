/*
 * Overrides MINA's handler for uncaught exceptions: each exception becomes a level-2 LogEvent
 * dispatched through the shared EventDispatcher.
 */
package unnamed;

import org.apache.log4j.Logger;
import org.apache.mina.common.ExceptionMonitor;

import com.alsara.core.util.EventDispatcher;
import com.alsara.core.util.LogEvent;
import com.alsara.core.util.LoggerAdapter;

public class ServerExceptionMonitor extends ExceptionMonitor {
  private static final Logger LOG = Logger.getLogger(ServerExceptionMonitor.class);

  public void exceptionCaught(Throwable cause) {
    EventDispatcher.getInstance().dispatch(new LogEvent(new LoggerAdapter(LOG), "Server exception monitor uncatched exception: " + cause, 2));
  }
}
