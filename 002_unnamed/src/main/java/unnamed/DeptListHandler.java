package unnamed;

import java.util.Iterator;
import java.util.Set;

import org.apache.log4j.Logger;

public class DeptListHandler extends ClientCommandHandler {
	static {
		Logger.getLogger(DeptListHandler.class);
	}

	@Override
	public final void handle(ClientSession session, Object params) {
		// If no client is found, nothing is sent and the session stays open.
		ChatClient client = findClient(session, params);
		if (client == null)
			return;
		ChatService group = client.getGroupRef();
		Message root = new Message("DeptList");
		root.addChild(group.buildRoomsXml());
		Message ad = new Message("ad");
		ad.putAttribute("display", BroadcastItem.enabled ? "1" : "0");
		Set slotKeys = group.getSlotKeys();
		for (Iterator it = slotKeys.iterator(); it.hasNext();) {
			Integer key = (Integer) it.next();
			BroadcastItem item = group.getSlot(key);
			// Unless the log level is 3, broadcast items of type 1 are left out of the list.
			if (com.alsara.jchat.AppConfig.logMode != 3
					&& item.getType() == 1)
				continue;
			ad.addChild(item.toXml());
		}
		root.addChild(ad);
		session.send(root);
		// The session is closed once this one reply has been flushed.
		session.closeAfterFlush(0);
	}
}
