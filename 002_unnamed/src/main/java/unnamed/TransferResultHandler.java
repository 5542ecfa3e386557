package unnamed;

import org.apache.log4j.Logger;

/**
 * Handles "Remark": a logged-in staff or admin sets a transcript's remark ("rm"). "sid" names a
 * visitor still in the group, whose live transcript takes the remark (it is saved when the visitor
 * leaves), or else a saved transcript, whose row is updated. The request goes back to the sender
 * with "result" 0 on success and 1 when no saved transcript has that id.
 */
public class TransferResultHandler extends AbstractClientMessageHandler {

	private static Logger logger = Logger.getLogger(TransferResultHandler.class);

	@Override
	public final void handle(ClientSession session, Object msg) {
		Message request = (Message) msg;
		ChatClient user = findUser(session, msg);
		if (user == null) {
			return;
		}
		if (!user.isStaff()) {
			return;
		}
		ChatService group = user.getGroupRef();
		String sid = request.getAttribute("sid").getValue();
		String remark = request.getAttribute("rm").getValue();
		boolean saved = true;
		ChatClient visitor = group.findVisitorByAlias(sid);
		if (visitor != null) {
			visitor.setRemark(remark);
		} else {
			saved = group.getDatabase().onPairEvent(sid, remark);
		}
		Message reply = request.clone();
		reply.putAttribute("result", saved ? "0" : "1");
		user.getConnection().send(reply);
		logger.debug("remark of " + sid + " -- " + saved);
	}
}
