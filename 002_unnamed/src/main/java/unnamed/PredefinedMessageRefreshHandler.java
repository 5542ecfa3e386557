package unnamed;

import org.apache.log4j.Logger;

public final class PredefinedMessageRefreshHandler extends AbstractClientMessageHandler {
    
	/** The internally used logger. */
	private static final Logger log = Logger.getLogger(PreDefinedMessageHandler .class);
        
    
	/**
	 * Create the new PredefinedMessageRefreshHandler.
	 */
	public PredefinedMessageRefreshHandler() {}
    
	/**
	 * Handle incoming request for predefined messages.
	 * 
	 * @param s
	 *            the client connection
	 * @param message
	 *            the incoming request
	 */
	@Override
	public final void handle(ClientSession s, Object message) {
		ChatClient source = this.findUser(s, message);
		if(source == null) {
			return;
		}
		
		ChatService host = source.getGroupRef();
        
		// Only admins or staff get the folder XML. Others are logged and receive no reply.
		if (!(source.isAdmin()||source.isStaff())){
			log.info("Request predefined message error, only admin or staff can edit");
			return;
		}
		  // Only the requester receives the host's folder XML.
		  Message predefinedNodeXMLMessage= host.toFolderXml();          
		  source.getConnection().send(predefinedNodeXMLMessage);
		  log.info("user "+source.getUserId() +" refresh predefined message");
		    
	}
}
