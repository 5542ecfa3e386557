/*
 * Serves one ping per connection from an offline chatter. An unknown client is logged and its
 * connection closed. A known one is touched and sent any queued messages, and then its connection
 * is closed as well.
 */
package unnamed;

import org.apache.log4j.Logger;

public class OfflinePingHandler extends ClientCommandHandler {

    private static Logger logger = Logger.getLogger(OfflinePingHandler.class);

	@Override
	public final void handle(ClientSession session, Object arg) {
		ChatClient client = null;
		if ((client = findClient(session, arg)) == null) {

            logger.error("error message from offlinePing, can't find the user");

			session.close2(0);
			return;
		}

		client.touch();
		Message response = null;
		if ((response = client.flushMessages()) != null) {
			session.send(response);
		}

		logger.debug("offline chatter ping the server :" + client.getUserId());
		
		session.close2(0);
		return;
	}
}
