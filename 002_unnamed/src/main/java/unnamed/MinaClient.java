package unnamed;

import java.net.InetSocketAddress;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoConnector;
import org.apache.mina.common.IoHandler;
import org.apache.mina.transport.socket.nio.NioSocketConnector;

/**
 * 
 * socket client connector
 * 
 */
public final class MinaClient  {

	private IoConnector connector;
	
  public MinaClient() {
  	connector = new NioSocketConnector();
  }
  
  public final void setHandler(final IoHandler handler) {
  	connector.setHandler(handler);
  }

  public final Object connect(final String host, final int port) {
  	ConnectFuture future = null;
  	final InetSocketAddress socketAddress = new InetSocketAddress(host, port);
  	future = connector.connect(socketAddress);
  	return future;
  }
}
