package unnamed;

import com.alsara.jchat.AppConfig;

/**
 * Sets the group's advertisement display ("display", only "1" shows the ads) beside AddAD / EditAD
 * / DelAD: in the group document, in the database's ad_display and in BroadcastItem.enabled, as a
 * group setting does. Only an admin, only with the advertisement licence and, in the demo
 * edition, only a reserved account, as for the other ad commands; the reply echoes "display".
 */
public class AdDisplayHandler extends AbstractClientMessageHandler {

	@Override
	public final void handle(ClientSession session, Object message) {
		Message msg = (Message) message;
		ChatClient client = findUser(session, message);
		if (client == null || !client.isAdmin()) {
			return;
		}
		if (AppConfig.getPathConfig() instanceof PolicyRequestHandler && !AppConfig.isReservedName(client.getUserId())) {
			return;
		}
		ChatService group = client.getGroupRef();
		if (!group.getFallbackSettings().getVersionInfo().isAdEnabled()) {
			return;
		}
		String display = msg.getAttribute("display").getValue();
		BroadcastItem.enabled = display.equals("1");
		Message document = Services.getInstance().getCache().documentToMessage(group.document);
		document.getChild("advertisement").putAttribute("display", display);
		group.document = Services.getInstance().getCodec().toDocument(document);
		group.saveDocument();
		group.getDatabase().onMessage(group.getGroupId(), document);
		client.getConnection().send(new Message("ADDisplay").putAttribute("display", display));
	}
}
