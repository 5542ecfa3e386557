package unnamed;

final class FlushTask implements Runnable {

	private AsyncAuthCallback callback;

	private final HttpSession sink;

	FlushTask(AsyncAuthCallback callback, HttpSession sink) {
		this.callback = callback;
		this.sink = sink;
	}

	/**
	 * Sets code 0xA on the response before the codec sends it.
	 */
	public final void run() {
		callback.response.setCode(0xA);
		sink.send(callback.response);
	}
}
