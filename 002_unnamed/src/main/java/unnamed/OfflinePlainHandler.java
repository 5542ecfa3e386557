package unnamed;

import org.apache.log4j.Logger;

public final class OfflinePlainHandler extends ClientCommandHandler {
    private static Logger log = Logger.getLogger(ClientInitHandler.class);

    @Override
	public final void handle(ClientSession session, Object message) {
    	Message msg = (Message)message;
    	ChatClient client = this.findClient(session, message);
    	if (client == null) {
    		if (client == null) {
    			log.error("error message from offlinePlain, can't find the user");
    			session.close2(1);
    			return;
    		}
    	}
    	
    	if (client.isAdmin()) {
    		return;
    	}
    	
    	ChatService group = client.getGroupRef();
    	// A limit of zero disables this check. Otherwise, once the group's total duration reaches
    	// the limit, a type 4 copy goes back and the session closes.
    	if (group.countTotalDuration() >= group.getMaxRetries() && group.getMaxRetries() != 0) {
    		Message timeoutMsg = msg.clone();
    		timeoutMsg.putAttribute("type", "4");    	
    		if (client.isStaff()) {
    			client.getConnection().send(timeoutMsg);    			
    		} else if (client.isVisitor()) {
    			session.send(timeoutMsg);    		
    		}
    		session.closeAfterFlush(0);
    		return;
    	}
    	
		if (client.isStaff()) {
    		NameValuePair attribute = msg.getAttribute("sid");
    		String sessionId = attribute.getValue();
    		ChatClient agent = group.findVisitorByAlias(sessionId);
    		if (agent != null) {
    			agent.addMessage(msg);
    			agent.sendToConnection(msg);
    		}
    	} else if (client.isVisitor()) {
    		ChatClient toClient = client.getStaffClient();
    		if (toClient == null) {
    			return;
    		}
    		Message plainMessage = msg.clone();
    		// Only the copy is stamped with the visitor's own session id as sid. The original
    		// message stays unchanged.
    		plainMessage.putAttribute("sid", client.getSessionId());
    		
    		client.addMessage(plainMessage);
    		toClient.getConnection().send(plainMessage);
    	}
    	// A relayed message, or one with no agent found, ends with the session closing after
    	// pending output flushes.
    	session.closeAfterFlush(0);
	}
}
