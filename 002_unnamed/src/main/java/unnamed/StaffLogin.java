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
    if (!client.isStaff()) {
      return;
    }
    ChatService group = client.getGroupRef();
    String key = client.getUserId();
    String sid = msg.getAttribute("client").getValue();
    client.removeWatchingRoom(sid);
    Room room;
    if ((room = group.findRoom(msg.getAttribute("r").getValue())) == null) {
      return;
    }
    ChatClient visitor;
    if ((visitor = room.getClientBySid(sid)) == null) {
      return;
    }
    if (visitor.getStaffClient() == null) {
      return;
    }
    if (!visitor.getStaffClient().getUserId().equalsIgnoreCase(key)) {
      return;
    }
    msg.putAttribute("staff", key);
    visitor.sendToConnection(msg);
    visitor.setStaffCount(0);
    if (visitor.getConnection() != null)
      SettingsRegistry.killConnection(visitor.getConnection());
    else
      SettingsRegistry.killConnection(visitor.getAttachment());
  }
}
