package unnamed;

final class FlushTask implements Runnable {

	private AsyncAuthCallback session;

	private final HttpSession sink;

	FlushTask(AsyncAuthCallback session, HttpSession packetCodec) {
		this.session = session;
		this.sink = packetCodec;
	}

	/**
	 * Writes 0xA to the handler before the codec sends it.
	 */
	public final void run() {
		session.handler.write(0xA);
		sink.send(session.handler);
	}
}
