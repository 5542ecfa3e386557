package unnamed;

/**
 * The TCP twin of OfflineHashKeyHandler: sets the sender's hash key from the trimmed "k" and
 * answers "suhk". The connection stays open.
 */
public class UserHashKeyHandler extends AbstractClientMessageHandler {

	@Override
	public final void handle(ClientSession session, Object object) {
		Message msg = (Message) object;
		ChatClient client = findUser(session, object);
		if (client == null) {
			return;
		}
		client.setEncodingKey(client.encodeField(msg.getAttribute("k").getValue().trim()));
		client.getConnection().send(new Message("suhk"));
	}
}
