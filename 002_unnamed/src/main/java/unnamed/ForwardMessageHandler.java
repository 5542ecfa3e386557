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
	public final void handle(ClientSession s, Object o) {
		Message message = (Message)o;
			ChatClient user = findUser(s, o);
			
		if (user == null) {
			return;
		}

		if (user.isLoggedIn()) {
			return;
		}
		ChatGroup group = user.getGroup();
		if((group.countTotalDuration()>=group.getMaxRetries())&&group.getMaxRetries()!=0){
			Message queue = message.clone();
			queue.putAttribute("type", "4");	
			user.getSession().send(queue);
			return;
		}
		if (user.isStaff()) {
			ChatClient session = group.findVisitorByAlias(message.getAttribute("sid").getValue());
			if (session != null) {
				session.deliver(message);
				session.send(message);
			}
		} else if (user.isVisitor()) {
			if (user.getStaff() == null) {
				return;
			}
			Message sendMessage = message.clone();
			sendMessage.putAttribute("sid", user.getSid());
			user.send(sendMessage);
			user.getStaff().getSession().send(sendMessage);
		}
	}
}
