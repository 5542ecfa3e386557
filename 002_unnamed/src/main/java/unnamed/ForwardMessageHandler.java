package unnamed;

import org.apache.log4j.Logger;

public class ForwardMessageHandler extends AbstractClientMessageHandler {

	static Logger log = Logger.getLogger(ForwardMessageHandler.class);

	/**
	 * Handle the forward message request. This handler will send the message to the right session.
	 * If there isn't a valid session, the sending will failed.
	 * 
	 */
	@Override
	public final void handle(ClientSession session, Object object) {
		Message message = (Message)object;
			ChatClient user = findUser(session, object);
			
		if (user == null) {
			return;
		}

		if (user.isAdmin()) {
			return;
		}
		ChatService group = user.getGroupRef();
		if((group.countTotalDuration()>=group.getMaxRetries())&&group.getMaxRetries()!=0){
			Message queue = message.clone();
			queue.putAttribute("type", "4");	
			user.getConnection().send(queue);
			return;
		}
		if (user.isStaff()) {
			ChatClient visitor = group.findVisitorByAlias(message.getAttribute("sid").getValue());
			if (visitor != null) {
				visitor.sendToConnection(message);
				visitor.addMessage(message);
			}
		} else if (user.isVisitor()) {
			if (user.getStaffClient() == null) {
				return;
			}
			Message sendMessage = message.clone();
			sendMessage.putAttribute("sid", user.getSessionId());
			user.addMessage(sendMessage);
			user.getStaffClient().getConnection().send(sendMessage);
		}
	}
}
