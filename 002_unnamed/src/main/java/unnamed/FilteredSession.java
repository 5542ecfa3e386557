package unnamed;

import java.util.ArrayList;

import org.apache.mina.common.IoSession;
import org.apache.mina.common.WriteFuture;

/**
 * 
 * send message filter
 * 
 */

public final class FilteredSession extends ClientSession {

	private ArrayList bypassNames;
	
  public FilteredSession(final IoSession session, final ArrayList bypassList) {
  	super(session);
  	bypassNames = bypassList;
  }

  @Override
  public final WriteFuture send(final Message message) {
  	WriteFuture future = null; 
  	if (bypassNames.contains(message.getName())) {
  		// Named messages were written past the write throttle; no WriteThrottleFilter is installed
  		// (HandlerFactory passes null), so a plain write does the same.
  		future = getSession().write(message);
  	} else {
  		future = getSession().write(message);
  	}
  	return future;
  }
}
