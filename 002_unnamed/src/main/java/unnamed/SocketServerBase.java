package unnamed;

/**
 * A server of its own kind that listens on host:port once started.
 */
public abstract class SocketServerBase {

	private String host;

	private int port;

	public final String getHost() {
		return host;
	}

	public final void setHost(String host) {
		this.host = host;
	}

	public final int getPort() {
		return port;
	}

	public final void setPort(int port) {
		this.port = port;
	}

	public abstract void start() throws Exception;
}
