/*
 * Replies to a staff member with the group's staff list from buildStaffListXml, built with the
 * requester's own id and false. Unknown senders and non-staff users get nothing.
 */
package unnamed;

import org.apache.log4j.Logger;

/**
 * Staff 請求查看其他 <code>Staff</code> 列表<br>
 */
public class StaffListHandler extends AbstractClientMessageHandler {

	private static final Logger log = Logger.getLogger(StaffListHandler.class);

	@Override
	public final void handle(ClientSession session, Object message) {
		ChatClient staff = null;
		if ((staff = findUser(session, message)) == null) {
			return;
		}
		if (!staff.isStaff()) {
			return;
		}
		ChatService group = staff.getGroupRef();
		String name = staff.getUserId();
		group.getOnlineStaffArray();
		Message xml = group.buildStaffListXml(name, false);
		staff.getConnection().send(xml);
		log.info("Staff " + name + " request other staff list");
	}

}
