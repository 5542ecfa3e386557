package unnamed;

final class FlushTask implements Runnable {

	private AsyncAuthCallback session;

	private final HttpSession sink;

	FlushTask(AsyncAuthCallback session, HttpSession packetCodec) {
		this.session = session;
		this.sink = packetCodec;
	}

	/**
	 * Sets code 0xA on the response before the codec sends it.
	 */
	public final void run() {
		session.response.setCode(0xA);
		sink.send(session.response);
	}
}
