package unnamed;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.apache.mina.filter.codec.ProtocolDecoderException;
import org.apache.mina.filter.traffic.IoFloodException;

import com.alsara.core.util.EventDispatcher;
import com.alsara.core.util.LogEvent;
import com.alsara.core.util.LoggerAdapter;
import com.alsara.jchat.AppConfig;

public class ConnectionEventHandler extends ChainedHandler {
  private static final Logger log = Logger
      .getLogger(ConnectionEventHandler.class);

  public ConnectionEventHandler() {
    setNext(new FilterChain());
  }

  @Override
  public final void messageReceived(ClientSession session, Object message) {
    if (AppConfig.logMode != 0x03) {
      EventDispatcher.getInstance().dispatch(
          new LogEvent(new LoggerAdapter(log), "Message received from [ip:"
              + session.getSession().getRemoteAddress() + "] -- " + message,
              0x03));
    }
    super.messageReceived(session, message);
  }

  public final void exceptionCaught(ClientSession session, Throwable cause) {
    if (cause instanceof IoFloodException) {
      long sequence = session.nextSequence();
      if (sequence % 500 == 0) {
        EventDispatcher.getInstance().dispatch(
            new LogEvent(new LoggerAdapter(log),
                "Connection exception caught ["
                    + session.getSession().getRemoteAddress() + "] -- " + cause,
                2));
        return;
      }
    } else if (cause instanceof IOException) {
      if (AppConfig.logMode != 0x03) {
        EventDispatcher.getInstance().dispatch(
            new LogEvent(new LoggerAdapter(log),
                "Connection exception caught ["
                    + session.getSession().getRemoteAddress() + "] -- " + cause,
                2));
      }
      SettingsRegistry.killConnection(session);
      return;
    } else if (cause instanceof ProtocolDecoderException) {
      SettingsRegistry.killConnection(session);
      EventDispatcher.getInstance().dispatch(
          new LogEvent(new LoggerAdapter(log),
              "Connection exception caught ["
                  + session.getSession().getRemoteAddress() + "] -- " + cause,
              2));
    } else {
      EventDispatcher.getInstance().dispatch(
          new LogEvent(new LoggerAdapter(log), "Connection exception caught ["
              + session.getSession().getRemoteAddress() + "] -- " + cause,
              2));
    }

  }

  public final void messageSent(ClientSession session, Object message) {
    if (AppConfig.logMode != 0x03) {
      EventDispatcher.getInstance().dispatch(
          new LogEvent(new LoggerAdapter(log), "Message sent ["
              + session.getSession().getRemoteAddress() + "] -- " + message,
              3));
    }

  }

  public final void sessionOpened(ClientSession session) {
    if (AppConfig.logMode != 0x03) {
      EventDispatcher.getInstance().dispatch(
          new LogEvent(new LoggerAdapter(log), "Connection created ["
              + session.getSession().getRemoteAddress() + "]", 3));
    }

  }

  public final void sessionClosed(ClientSession session) {
    if (AppConfig.logMode != 0x03) {
      EventDispatcher.getInstance().dispatch(
          new LogEvent(new LoggerAdapter(log), "Connection closed ["
              + session.getSession().getRemoteAddress() + "]", 3));
    }
    SettingsRegistry.killConnection(session);

  }

  public final void sessionIdle(ClientSession session) {
    String host = null;
    try {
      host = session.getSession().getRemoteAddress().toString();
    } catch (Exception e) {
      host = "";
    }
    if (host.indexOf("127.0.0.1") == -1
        && host.indexOf(AppConfig.primaryHost) == -1) {
      EventDispatcher.getInstance().dispatch(
          new LogEvent(new LoggerAdapter(log), "Connection idle [" + host
              + "]", 2));

      SettingsRegistry.killConnection(session);
    }
  }

  public final void sessionCreated(ClientSession session) {
    if (AppConfig.logMode != 0x03) {
      EventDispatcher.getInstance().dispatch(
          new LogEvent(new LoggerAdapter(log), "Connection opened ["
              + session.getSession().getRemoteAddress() + "]", 1));

    }

    ConnectionLimiter.activeConnections.put(session, new IdleSessionChecker(
        session));
  }
}
