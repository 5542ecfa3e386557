package unnamed;

import java.util.Collections;
import java.util.Iterator;

import org.apache.log4j.Logger;

import com.alsara.core.util.SortableEntry;
import com.alsara.core.util.SortedEntryList;
import com.alsara.jchat.AppConfig;

/**
 * 
 * 	sends the ban list, newest entries first
 *
 */
public class BanListSyncHandler extends AbstractClientMessageHandler {

  static {
    Logger.getLogger(BanListSyncHandler.class);
  }
  
  public BanListSyncHandler() {
    super();
  }

  @Override
  public final void handle(final ClientSession session, final Object message) {

    final ChatClient client = findUser(session, message);
    if (client == null) {
      return;
    }
    if (AppConfig.getPathConfig() instanceof PolicyRequestHandler 
        && !AppConfig.isReservedName(client.getUserId())) {
      return;
    }
    if (!client.isStaff()) {
      return;
    }

    final ChatService chatService = client.getGroupRef();
    final Message banLog = chatService.buildBanLogXml();
    final Message banIpLog = chatService.buildBanIpLogXml();
    // merge both logs, sorted by date
    final SortedEntryList entries = new SortedEntryList();
    for (final Iterator it = banLog.getChildren().iterator(); it.hasNext(); ) {
    	final Message child = (Message) it.next();
    	final String date = child.getAttribute("date").getValue();
    	entries.add(new SortableEntry(date, child));
    }
    for (final Iterator it = banIpLog.getChildren().iterator(); it.hasNext(); ) {
    	final Message child = (Message) it.next();
    	final String date = child.getAttribute("date").getValue();
    	entries.add(new SortableEntry(date, child));
    }
    Collections.sort(entries);
    Collections.reverse(entries);
    
    final Message banList = new Message("BanList");
    for (int i = 0; i < entries.size(); i++) {
    	final SortableEntry entry = (SortableEntry) entries.get(i);
    	final Message child = (Message) entry.getItem();
    	banList.addChild(child.clone());
    }
    client.getConnection().send(banList);
  }
}
