package unnamed;

/**
 * Marks the callback's handler with code 3 and sends it through the listener.
 */
final class ResponseTask implements Runnable {

	private AsyncAuthCallback session;
	private final HttpSession listener;

	ResponseTask(AsyncAuthCallback session, HttpSession listener) {
		this.session = session;
		this.listener = listener;
	}

	public final void run() {
		session.response.setCode(3);
		listener.send(session.response);
	}
}
