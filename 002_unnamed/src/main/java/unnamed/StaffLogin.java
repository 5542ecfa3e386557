package unnamed;

import org.apache.log4j.Logger;

public class StaffLogin extends AbstractClientMessageHandler {
  static {
    @SuppressWarnings("unused") Logger log = Logger.getLogger(StaffLogin.class);
  }

  @Override
  public final void handle(ClientSession caller, Object request) {
    Message msg = (Message) request;
    ChatClient client;
    if ((client = findUser(caller, request)) == null) {
      return;
    }
    if (!client.isAuthenticated()) {
      return;
    }
    ChatGroup group = client.getGroup();
    String key = client.getKey();
    String sid = msg.getAttribute("client").getValue();
    client.setStaffName(sid);
    Room room;
    if ((room = group.findRoom(msg.getAttribute("r").getValue())) == null) {
      return;
    }
    ChatClient staff;
    if ((staff = room.getClientBySid(sid)) == null) {
      return;
    }
    if (staff.getAuthContext() == null) {
      return;
    }
    if (!staff.getAuthContext().getKey().equalsIgnoreCase(key)) {
      return;
    }
    msg.putAttribute("staff", key);
    staff.sendMessage(msg);
    staff.setStatus(0);
    if (staff.getOutbox() != null)
      SettingsRegistry.killConnection(staff.getOutbox());
    else
      SettingsRegistry.killConnection(staff.getSessionKey());
  }
}
