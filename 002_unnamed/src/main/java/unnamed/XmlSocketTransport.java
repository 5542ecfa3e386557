package unnamed;

import com.alsara.core.util.EventDispatcher;
import com.alsara.core.util.LogEvent;
import com.alsara.core.util.LoggerAdapter;

public final class XmlSocketTransport extends TransportBase
{
  public XmlSocketTransport(String name, int port, int sendBufferSize, int receiveBufferSize)
  {
    setName(name);
    setPort(port);
    setSendBufferSize(sendBufferSize);
    setReceiveBufferSize(receiveBufferSize);
  }

  @Override
  protected final void initDefaults()
  {
    // Defaults are installed only when no handler was set, so a handler set earlier is kept.
    if (getIoHandler() == null)
    {
      EventDispatcher.getInstance().dispatch(new LogEvent(new LoggerAdapter(this.logger), 
        "No Xml Socket Transport IO Handler associated - using defaults", 
        1));

      DefaultHandler socketIoHandler = new DefaultHandler();
      socketIoHandler.setEventHandler(new ConnectionEventHandler());
      setIoHandler(socketIoHandler);
    }
  }
}
