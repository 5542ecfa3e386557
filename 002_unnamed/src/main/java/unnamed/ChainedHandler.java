package unnamed;

/**
 * Base of the session handlers: every received message goes to the FilterChain set with setNext.
 */
public abstract class ChainedHandler implements IoSessionHandler {

	private FilterChain next;

	public final void setNext(FilterChain next) {
		this.next = next;
	}

	public final FilterChain getFilterChain() {
		return next;
	}

	public void messageReceived(ClientSession session, Object msg) {
		next.dispatch(session, msg);
	}

}
