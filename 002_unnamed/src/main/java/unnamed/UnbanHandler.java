/*
 * Lets a staff client lift a ban in its group. The request gives a numeric id in t and a client
 * name. The group's unban is called with these, a 0, the staff's user id and the current time. The
 * reply, named unban, has r = 0 when unban returns a message and r = 1 when it returns null. On
 * success it copies banip from the returned message, or banid when banip is absent.
 */
package unnamed;

import org.apache.log4j.Logger;

import com.alsara.jchat.AppConfig;

public class UnbanHandler extends AbstractClientMessageHandler {
  static {
    Logger.getLogger(UnbanHandler.class);
  }

  @Override
  public final void handle(ClientSession session, Object message) {
    Message request = (Message)message;
    ChatClient staff = findUser(session, message);
    if (null == staff)
      return;
    if (!staff.isStaff())
      return;
    // On a PolicyRequestHandler, staff whose name fails the domain check get no reply at all.
    if (AppConfig.getPathConfig() instanceof PolicyRequestHandler) {
      if (!AppConfig.isReservedName(staff.getUserId()))
        return;
    }
    ChatService group = staff.getGroupRef();

    // A non-numeric t throws NumberFormatException before unban is called, so no reply is sent.
    int id = Integer.parseInt(request.getAttribute("t").getValue());
    String clientName = request.getAttribute("client").getValue();

    // Call group unban
    String staffName = staff.getUserId();
    group.getFilter();

    Message r = group.unban(id, clientName, 0, staffName, System.currentTimeMillis());
    int result = (r != null) ? 0 : 1;

    // Send result
    Message response = new Message("unban");
    response.putAttribute("r", String.valueOf(result));
    if (r != null) {
      if (r.getAttribute("banip") != null) {
        response.putAttribute("banip", r.getAttribute("banip").getValue());
      }
      else if (r.getAttribute("banid") != null) {
        response.putAttribute("banid", r.getAttribute("banid").getValue());
      }
    }

    staff.getConnection().send(response);
  }
}
