/*
 * Runnable that sets the callback's response code to 3 and sends the response through the given
 * session.
 */
package unnamed;

final class ResponseTask implements Runnable {

	private AsyncAuthCallback callback;
	private final HttpSession listener;

	ResponseTask(AsyncAuthCallback callback, HttpSession listener) {
		this.callback = callback;
		this.listener = listener;
	}

	public final void run() {
		callback.response.setCode(3);
		listener.send(callback.response);
	}
}
