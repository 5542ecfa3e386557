/*
 * Handles an admin's request to add an advertisement to its group. It checks the sender's rights
 * and builds a BroadcastItem from the message attributes. It stores the item through the group's
 * database and always answers with an AddAD message. Only when the database returns a positive id
 * is the item also appended to the group document's advertisement element, saved and put in its
 * slot.
 */
package unnamed;

import org.apache.log4j.Logger;

import com.alsara.jchat.AppConfig;

public class AdvertisementHandler extends AbstractClientMessageHandler {

	static {
		Logger.getLogger(AdvertisementHandler.class);
	}
	
	@Override
	public final void handle(ClientSession session, Object arg) {
		Message msg = (Message) arg;
		ChatClient client = null;

		if ((client = findUser(session, arg)) == null) {
			return;
		}
		
		if (!client.isAdmin()) {
            return;
        }
		// Under a PolicyRequestHandler path config, an admin must also hold a reserved user id.
		if (AppConfig.getPathConfig() instanceof PolicyRequestHandler) {
            if (!AppConfig.isReservedName(client.getUserId())) {
                return;
            }
        }

        ChatService group = client.getGroupRef();

		int duration = Integer.parseInt(msg.getAttribute("duration")
				.getValue());
		String content = msg.getAttribute("msg").getValue();
		int type = Integer.parseInt(msg.getAttribute("type")
				.getValue());
		String url = "";
		if (msg.getAttribute("link") != null) {
			url = msg.getAttribute("link").getValue();
		}
		int slotNo = Integer.parseInt(msg.getAttribute("seq")
				.getValue());
		// create ad item
		BroadcastItem item = (new BroadcastItem(duration, content,
				type, url, slotNo));

		int id = group.getDatabase().onAccountEvent(group.getGroupId(),
				item);

		item.setId(id);

		Message response = (new Message("AddAD"));

		response.addChild(item.toXml());

		client.getConnection().send(response);

		// A zero or negative id still gets the AddAD reply above but changes no group state.
		if (id > 0) {
			Message doc = Services.getInstance().getCache().documentToMessage(group.document);

			Message advertisement = doc.getChild("advertisement");
			advertisement.addChild(item.toXml());
			group.document = Services.getInstance().getCodec().toDocument(doc);
			group.saveDocument();
			group.putSlot(id, item);
		}
	}

}
