/*
 * Socket-server base that also exposes a remote address; subclasses set the protected field, and
 * the getter returns it unchanged.
 */
package unnamed;

import java.net.InetSocketAddress;

import org.apache.log4j.Logger;

public abstract class AbstractRemoteEndpoint extends SocketServerBase {

	protected InetSocketAddress remoteAddress;

	static {
		Logger.getLogger(AbstractRemoteEndpoint.class);
	}
	

	public final InetSocketAddress getRemoteAddress() {
		return remoteAddress;
	}

	

}
