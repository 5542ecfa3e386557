/*
 * Lets a visitor ask to chat. It picks the room either from a named staff ("staff") or from a room
 * id ("r"), joins the visitor and replies with a numeric result. That reply also carries the count
 * of other idle visitors and the group's settings report. When "dc" is set and both room and staff
 * were found, it also forwards a Pick to that staff.
 */
package unnamed;

import com.alsara.jchat.LiveHelpServer;

import org.apache.log4j.Logger;

/**
 * 客户请求聊天处理<br>
 * 检查Staff信息，加入房间，必要时向Staff发送Pick信息<br>
 */
public class PickHandler extends AbstractClientMessageHandler {
	static final Logger log = Logger.getLogger(PickHandler.class);

	@Override
	public final void handle(ClientSession session, Object message) {
		Message msg = (Message) message;
		ChatClient visitor = null;
		if ((visitor = findUser(session, message)) == null) {
			return;
		}
		// Senders that are not visitors are ignored without a reply.
		if (!visitor.isVisitor()) {
			return;
		}
		ChatService group = visitor.getGroupRef();
		group.getFilter();

		visitor.touch();
		Room room = null;
		ChatClient staff = null;
		// 当前staff是否指定
		boolean bAssign = false;
		String staffName = null;
		if (msg.getAttribute("staff") != null) {
			staffName = msg.getAttribute("staff").getValue().trim();
			// An unknown staff name leaves room null, which yields result 3.
			if (group.getStaff(staffName) != null) {
				room = group.findAvailableRoom(staffName);
				staff = group.findOnlineStaff(staffName);
				bAssign = true;
			}
		} else {
			String rid = msg.getAttribute("r").getValue();
			room = group.findRoom(rid);
		}
		// 是否進行轉接
		String dc = "";
		if (msg.getAttribute("dc") != null) {
			dc = msg.getAttribute("dc").getValue().trim();
		}
		String question = "";
		String nickname = "";
		Counter c = new Counter();
		// Result 3 means no room; otherwise the count comes from the join.
		if (room == null) {
			c.setCount(3);
		} else {
			if (msg.getAttribute("q") != null) {
				question = msg.getAttribute("q").getValue();
			}
			if (msg.getAttribute("nk") != null) {
				nickname = msg.getAttribute("nk").getValue().trim();
			}
			visitor.setQuestion(question);
			if (nickname.length() > 0) {
				visitor.setNickname(nickname);
			}
			// This join path also covers a named staff who is offline, whose count 0 is rewritten
			// to 5 to tell it apart from an ordinary successful join.
			if (staff == null || !bAssign) {
				c = room.join(visitor, false);
				if (bAssign && c.getCount() == 0) {
					c.setCount(5);
				}
			} else {
				c = room.joinAndNotify(visitor, false, staff);
			}
		}
		Message reply = msg.clone();
		reply.putAttribute("result", String.valueOf(c.getCount()));
		reply
				.putAttribute("wcc", String
						.valueOf((group.countIdleVisitors() - 1)));
		reply.addChild(group.getSettings().buildReport());
		visitor.sendToConnection(reply);
		// A non-empty "dc" forwards a Pick with dc="1" to the named staff, when online and the room
		// was found, through the registered Pick handler.
		if (!dc.equals("") && room != null && staff != null) {
			Message pick = new Message("Pick");
			pick.putAttribute("r", String.valueOf(room.getRoomId()));
			pick.putAttribute("u", visitor.getUserId());
			pick.putAttribute("dc", "1");
			LiveHelpServer.getInstance().getStaffDispatcher().lookup("Pick").handle(
					staff.getConnection(), pick);
		}

	}

}
