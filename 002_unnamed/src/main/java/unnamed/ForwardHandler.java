/*
 * Relays a chat message between a visitor and its staff member within one group, dropping it when
 * the sender is not found or is banned there.
 */
package unnamed;

import org.apache.log4j.Logger;

public class ForwardHandler extends AbstractClientMessageHandler {
    private static Logger logger = Logger.getLogger(ForwardHandler.class);

    @Override
    public final void handle(final ClientSession session, final Object object) {
        final Message message = (Message) object;
        final ChatClient client = findUser(session, object);
        if (client == null) {
            return;
        }
        //判断用户是否被禁言
        if (client.getGroupRef().isBannedUser(client.getUserId())) {
            return;
        }
        final ChatService server = client.getGroupRef();
        ChatClient target = null;
        // A staff sender names the visitor by alias in "sid"; the message goes on unchanged, and
        // nothing is sent if no visitor has that alias.
        if (client.isStaff()) {
            final String sid = message.getAttribute("sid").getValue();
            target = server.findVisitorByAlias(sid);
            if (target != null) {
                target.sendToConnection(message);
            }
        } else if (client.isVisitor()) {
            final ChatClient staff = client.getStaffClient();
            if (staff == null) {
                return;
            }
            // A visitor's message is cloned and stamped with the visitor's session id in "sid", so
            // the received message stays untouched; a sender that is neither staff nor visitor
            // gets nothing sent.
            final Message copy = message.clone();
            copy.putAttribute("sid", client.getSessionId());
            staff.getConnection().send(copy);
        }
    }
}
