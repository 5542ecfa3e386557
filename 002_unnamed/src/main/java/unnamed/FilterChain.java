/*
 * Dispatches each message through the ChainLinks in the order they were added. The first link
 * whose accept returns true ends the walk. If none accepts, the ErrorMessageHandler gets the
 * message. Any Exception from a link or from that default goes to the ErrorReporter instead of
 * propagating.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Iterator;

public final class FilterChain {

	private ArrayList handlers = new ArrayList();
	private ErrorMessageHandler defaultHandler = null;
	private ErrorReporter errorHandler = null;

	public FilterChain() {
		this(new ErrorMessageHandler(), new ErrorReporter());
	}

	private FilterChain(ErrorMessageHandler defaultHandler, ErrorReporter errorHandler) {
		this.defaultHandler = defaultHandler;
		this.errorHandler = errorHandler;
	}

	public final void addHandler(ChainLink filter) {
		this.handlers.add(filter);
	}
	
	public final void dispatch(ClientSession session, Object msg) {
		boolean done = false;
		try {
			Iterator iterator = handlers.iterator();
			ChainLink filter;
			while (iterator.hasNext()) {
				filter = (ChainLink) iterator.next();
				// done keeps the last accept result, so it is false after the loop when every link
				// declined or the list is empty.
				if (done = filter.accept(session, msg))
					break;
			}
			if (done) return;
			defaultHandler.handle(session, msg);
		} catch (Exception ex) {
			errorHandler.reportError(session, msg, ex);
		}
	}

}
