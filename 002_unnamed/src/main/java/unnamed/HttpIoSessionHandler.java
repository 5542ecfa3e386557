package unnamed;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.apache.mina.filter.codec.ProtocolDecoderException;

import com.alsara.core.http.HttpProtocolSession;
import com.alsara.core.util.EventDispatcher;
import com.alsara.core.util.LogEvent;
import com.alsara.core.util.LoggerAdapter;
import com.alsara.jchat.AppConfig;

/**
 * The session handler of the HTTP transport: every request goes to its FilterChain. A visitor's
 * chat outlives its HTTP connections, so closing one logs nobody out.
 */
public class HttpIoSessionHandler extends ChainedHandler {
  private static final Logger log = Logger.getLogger(HttpIoSessionHandler.class);

  public HttpIoSessionHandler() {
    setNext(new FilterChain());
  }

  @Override
  public final void messageReceived(ClientSession session, Object message) {
    if (AppConfig.logMode != 0x03) {
      EventDispatcher.getInstance().dispatch(
          new LogEvent(new LoggerAdapter(log), "Http request received from [ip:"
              + session.getSession().getRemoteAddress() + "] -- " + message, 0x03));
    }
    // a new request gets a whole response again
    ((HttpProtocolSession) session).setBodyOnly(0);
    super.messageReceived(session, message);
  }

  public final void exceptionCaught(ClientSession session, Throwable cause) {
    if (!(cause instanceof IOException) || AppConfig.logMode != 0x03) {
      EventDispatcher.getInstance().dispatch(
          new LogEvent(new LoggerAdapter(log), "Http connection exception caught ["
              + session.getSession().getRemoteAddress() + "] -- " + cause, 2));
    }
    if (cause instanceof IOException || cause instanceof ProtocolDecoderException) {
      session.close2(0);
    }
  }

  public final void messageSent(ClientSession session, Object message) {
  }

  public final void sessionOpened(ClientSession session) {
  }

  public final void sessionClosed(ClientSession session) {
    if (AppConfig.logMode != 0x03) {
      EventDispatcher.getInstance().dispatch(
          new LogEvent(new LoggerAdapter(log), "Http connection closed ["
              + session.getSession().getRemoteAddress() + "]", 3));
    }
  }

  public final void sessionIdle(ClientSession session) {
    session.close2(0);
  }

  public final void sessionCreated(ClientSession session) {
    if (AppConfig.logMode != 0x03) {
      EventDispatcher.getInstance().dispatch(
          new LogEvent(new LoggerAdapter(log), "Http connection opened ["
              + session.getSession().getRemoteAddress() + "]", 1));
    }
    // the visitor commands (ClientCommandHandler.findClient) take the session out of this map
    ConnectionLimiter.activeConnections.put(session, new IdleSessionChecker(session));
    // so a request that no handler answers is answered and closed by sessionIdle
    session.getSession().getConfig().setBothIdleTime(AppConfig.userConnectionTimeout);
  }
}
