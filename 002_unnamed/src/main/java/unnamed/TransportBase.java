package unnamed;

import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;

import org.apache.log4j.Logger;
import org.apache.mina.common.IoHandler;
import org.apache.mina.common.SimpleIoProcessorPool;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.transport.socket.nio.NioProcessor;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;

/**
 * Base of the TCP and HTTP transports: a MINA NioSocketAcceptor bound to host:port with ioThreads
 * I/O processors, whose events reach the handler through an ExecutorFilter of eventThreads threads.
 */
public abstract class TransportBase {
  protected static final Logger LOG = Logger.getLogger(TransportBase.class);

  private String host;
  private int port;
  private int ioThreads;
  private int eventThreads;
  private IoHandler handler = null;
  private NioSocketAcceptor acceptor = null;

  public final void setHost(String host) {
    this.host = host;
  }

  public final void setPort(int port) {
    this.port = port;
  }

  public final int getPort() {
    return port;
  }

  public final void setIoThreads(int ioThreads) {
    this.ioThreads = ioThreads;
  }

  public final void setEventThreads(int eventThreads) {
    this.eventThreads = eventThreads;
  }

  public final IoHandler getHandler() {
    return handler;
  }

  public final void setHandler(IoHandler handler) {
    this.handler = handler;
  }

  /**
   * Called by start before binding; installs the default handler when none was set.
   */
  protected abstract void setupHandlers();

  /**
   * Binds host:port. A port that is already taken ends in ValidationException.
   */
  @SuppressWarnings("unchecked")
  public final void start() throws ValidationException, IOException {
    setupHandlers();

    DaemonThreadExecutor executor = new DaemonThreadExecutor(this);
    acceptor = new NioSocketAcceptor(executor, new SimpleIoProcessorPool(
        NioProcessor.class, executor, ioThreads));
    acceptor.setReuseAddress(true);
    acceptor.getFilterChain().addLast("executor", new ExecutorFilter(eventThreads));
    acceptor.setHandler(handler);

    try {
      acceptor.bind("*".equals(host) ? new InetSocketAddress(port) : new InetSocketAddress(host, port));
    } catch (BindException e) {
      LOG.error("Cannot bind " + host + ":" + port + " -- " + e);
      acceptor.dispose();
      throw new ValidationException();
    }
  }

  public final InetSocketAddress getLocalAddress() {
    return acceptor.getLocalAddress();
  }
}
