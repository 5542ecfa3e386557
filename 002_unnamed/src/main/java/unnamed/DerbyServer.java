package unnamed;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.apache.derby.drda.NetworkServerControl;

/**
 * The Derby network server (derbynet) inside the chat server's JVM, so that the database the
 * server uses can also be reached over the network on the configured host and port. start returns
 * once the server answers a ping, and throws when it does not within ten seconds.
 */
public final class DerbyServer extends AbstractRemoteEndpoint {

	private NetworkServerControl server;

	public final void start() throws Exception {
		server = new NetworkServerControl(InetAddress.getByName(getHost()), getPort());
		// A null writer keeps the network server's console output off standard out.
		server.start(null);
		Exception failure = null;
		for (int i = 0; i < 50; i++) {
			try {
				server.ping();
				remoteAddress = new InetSocketAddress(getHost(), getPort());
				return;
			} catch (Exception e) {
				failure = e;
				Thread.sleep(200L);
			}
		}
		throw failure;
	}
}
