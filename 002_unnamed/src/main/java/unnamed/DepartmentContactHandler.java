package unnamed;

import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * Sends the visitor every chat session whose title is one of its departments, in AddDC batches,
 * then an ERDC marker.
 */
public class DepartmentContactHandler extends AbstractClientMessageHandler
{
  static
  {
    Logger.getLogger(DepartmentContactHandler.class);
  }

  @Override
  public final void handle(ClientSession connectionSession, Object parameter)
  {
    ChatClient client = findUser(connectionSession, parameter);
    if (client == null) {
      return;
    }
    ChatService group = client.getGroupRef();
    // With logging off, nothing is sent, not even ERDC.
    if (!group.isDcEnabled()) {
      return;
    }

    ChatStats stats = client.getStats();
    String renderedDepts = stats.getEntries();
    // Departments are comma-separated and trimmed. Matching against titles is exact and
    // case-sensitive.
    String[] contactDepts = renderedDepts.split(",");

    ArrayList dlist = new ArrayList();
    for (int i = 0; i < contactDepts.length; i++) {
      String next = contactDepts[i];
      dlist.add(next.trim());
    }

    Message dcCmd = new Message("AddDC");
    HandlerRegistry[] widgets = group.getWidgets();
    int count = 0;
    boolean empty = true;
    HandlerRegistry[] registries = widgets; int i = registries.length; for (int j = 0; j < i; j++) { HandlerRegistry registry = registries[j];
      ChatSession[] slist = registry.getHandlers();
      int len = slist.length;
      for (int z = 0; z < len; z++) {
        ChatSession cs = slist[z];
        String title = cs.getTitle();
        if (dlist.contains(title))
        {
          count++;
          dcCmd.addChild(cs.toXml());
          empty = false;
          // count is a running total over all registries. A batch is flushed every 25 matches, or
          // when the total equals the current list's length.
          if (((count > 0) && (count % 25 == 0)) || (count == len))
          {
            client.getConnection().send(dcCmd);
            empty = true;
            dcCmd = new Message("AddDC");
          }
        }
      }
    }
    // Flushes the last partial batch.
    if ((!empty) && (count > 0)) {
      client.getConnection().send(dcCmd);
    }
    Message dcc = new Message("ERDC");
    client.getConnection().send(dcc);
  }
}
