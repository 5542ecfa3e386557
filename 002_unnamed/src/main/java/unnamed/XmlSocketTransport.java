package unnamed;

import com.alsara.core.util.EventDispatcher;
import com.alsara.core.util.LogEvent;
import com.alsara.core.util.LoggerAdapter;

public final class XmlSocketTransport extends TransportBase
{
  public XmlSocketTransport(String host, int port, int ioThreads, int eventThreads)
  {
    setHost(host);
    setPort(port);
    setIoThreads(ioThreads);
    setEventThreads(eventThreads);
  }

  @Override
  protected final void setupHandlers()
  {
    // Defaults are installed only when no handler was set, so a handler set earlier is kept.
    if (getHandler() == null)
    {
      EventDispatcher.getInstance().dispatch(new LogEvent(new LoggerAdapter(LOG), 
        "No Xml Socket Transport IO Handler associated - using defaults", 
        1));

      DefaultHandler socketIoHandler = new DefaultHandler();
      socketIoHandler.addListener(new ConnectionEventHandler());
      setHandler(socketIoHandler);
    }
  }
}
