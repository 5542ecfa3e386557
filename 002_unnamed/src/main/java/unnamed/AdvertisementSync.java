package unnamed;

import com.alsara.jchat.AppConfig;

import java.util.Iterator;

import org.apache.log4j.Logger;

public class AdvertisementSync extends AbstractClientMessageHandler {
	static {
		Logger.getLogger(AdvertisementSync.class);	
	}
	
	@Override
	public final void handle(ClientSession session, Object message) {
		Message msg = (Message)message;
		ChatClient staff = this.findUser(session, message);
		// Only staff may change advertisements. Other senders are ignored without a reply.
		if (staff == null || !staff.isStaff()) {
			return;
		}
		if (AppConfig.getPathConfig() instanceof PolicyRequestHandler) {
			if (!AppConfig.isReservedName(staff.getUserId())) {
				return;
			}
		}
		ChatService group = staff.getGroupRef();
		// The id attribute must hold an integer, or parseInt throws.
		int id = Integer.parseInt(msg.getAttribute("id").getValue());
		group.getDatabase().onTripleEvent(group.getGroupId(), id, 0);
		group.removeSlot(id);
		
		// The advertisement block is rebuilt, with its display flag, from the remaining slots in
		// getSlotKeys order, then reserialized into group.document.
		Message contentDocument = Services.getInstance().getCache().documentToMessage(group.document);		
		String display = contentDocument.getChild("advertisement").getAttribute("display").getValue();
		contentDocument.removeChild("advertisement");
		
		Message advertisement = new Message("advertisement");
		advertisement.putAttribute("display", display);
		Iterator iter = group.getSlotKeys().iterator();
        while (iter.hasNext()) {
            Integer slotId = (Integer)iter.next();
            advertisement.addChild(group.getSlot(slotId.intValue()).toXml());
        }
        contentDocument.addChild(advertisement);
        group.document = Services.getInstance().getCodec().toDocument(contentDocument.clone());
        group.saveDocument();
	}
}
