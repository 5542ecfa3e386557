/*
 * Tells a staff client how many items the database holds across the rooms listed in its stats
 * entries. The entries string is split on commas, and each name is looked up in the staff's group.
 * Names with no room are skipped, and the per-room counts are summed into the count attribute of
 * the cloned request.
 */
package unnamed;

import org.apache.log4j.Logger;

public class MessageCountHandler extends AbstractClientMessageHandler {
  static {
    Logger.getLogger(MessageCountHandler.class);
  }

  @Override
  public final void handle(ClientSession session, Object message) {
    Message request = (Message)message;
    ChatClient staff = findUser(session, message);
    if (null == staff)
      return;

    if (!staff.isStaff())
      return;

    ChatService cg = staff.getGroupRef();
    int count = 0;
    Message response = (Message)request.clone();
    ChatStats cs = staff.getStats();
    String entries = cs.getEntries();
    String rooms[] = entries.split(",");
    for (int i = 0; i < rooms.length; i++) {
      Room room = cg.findRoom(rooms[i]);
      if (room != null) {
        count += cg.getDatabase().countItems(room.getRoomId());
      }
    }
    response.putAttribute("count", String.valueOf(count));
    staff.getConnection().send(response);
  }
}
