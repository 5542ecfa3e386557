package unnamed;

import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * Stores a visitor's offline mail, replies "OM" with a result code and closes the connection.
 */
public final class OfflineMailHandler extends AbstractClientMessageHandler
{
  private static Logger log = Logger.getLogger(ClientInitHandler.class);

  @Override
  public final void handle(ClientSession connectionSession, Object parameter) {
    Message msg = (Message)parameter;

    ChatService group = ChatService.lookup(msg.getAttribute("g").getValue());

    String roomId = msg.getAttribute("r").getValue();
    Room room = group.findRoom(roomId);
    // An unknown room is logged only. No reply is sent and the connection stays open.
    if (room == null) {
      log.info(new StringBuilder().append("failed to send offline mail -- error roomid :").append(roomId).toString());
      return;
    }

    String customerId = msg.getAttribute("u").getValue();
    String email = msg.getAttribute("e").getValue();
    String subject = msg.getAttribute("s").getValue();
    String body = ChatService.urlDecodeUtf8(msg.getAttribute("m").getValue());
    String ipAddr = null;
    try {
      ipAddr = connectionSession.getRemoteAddress().getHostAddress();
    } catch (Exception e) {
    	 ipAddr = "";
    }
    int result = 1;
    // An empty body or unknown remote address returns silently, with no reply and no close.
    if ((body.length() == 0) || (ipAddr.length() == 0)) return;
    ChatClient client = findUser(connectionSession, parameter);
    String id = UUID.randomUUID().toString();
    OfflineMessage mail = new OfflineMessage(id, group.getGroupId(), 
      room.getRoomId(), customerId, ipAddr, email, subject, body, 
      System.currentTimeMillis());
    // Result codes: 0 stored, 1 store failed, 2 refused because the room is moderated and the
    // sender is staff.
    if ((room.isModerated()) && 
      (client.isStaff()))
    {
      result = 2;
    }
    else if (group.getDatabase().onSession(mail)) {
      result = 0;
    }

    Message response = new Message("OM");
    response.putAttribute("result", new StringBuilder().append(result).append("").toString());

    connectionSession.send(response);
    // Closed straight after the reply on every path that replies.
    connectionSession.close2(0);
  }
}
