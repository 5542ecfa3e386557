package unnamed;

import org.apache.log4j.Logger;

/**
 * Keeps a client's activity current when it pings.
 */
public class PingHandler extends AbstractClientMessageHandler {
    
	/** The internally used logger. */
	private static Logger log = Logger.getLogger(PingHandler.class);
    
	/** A pre-built ping message. */
	public static Message pingMessage;
    
	static {
		pingMessage = new Message("Ping");
	}
    
	/**
	 * Ctor.
	 */
	public PingHandler() {
	}
    
	/**
	 * Handle the PING request by updating the activity of the client.
	 */
	@Override
	public final void handle(ClientSession s, Object message) {
        
		ChatClient client = this.findUser(s, message);
		// Connections with no known chat client are ignored without a reply.
		if(client == null) {
			return;
		}
        
		if(client != null) {
			client.touch();
			log.debug("chatter ping the server :" + client.getUserId());
            
		}
	}
}
