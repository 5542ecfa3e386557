/*
 * Answers a bot request asking whether a visitor has personal info set. It answers only when the
 * staff found by the numeric t attribute sits on this same connection. The msgr attribute picks a
 * TranscriptBucket. If any room in that bucket's group has a client named mcl whose staff count is
 * 1, the bucket's message becomes mcl. The reply carries that message as c, with r = 0 when it
 * equals mcl and r = 1 when it is empty or different.
 */
package unnamed;

import org.apache.log4j.Logger;

import com.alsara.jchat.AppConfig;

public final class PersonalInfoHandler implements MessageHandler {
  private static Logger LOG = Logger.getLogger(BotMessageHandler4.class);

  public final void handle(ClientSession session, Object message) {
    Message request = (Message)message;

    int staffid = Integer.parseInt(request.getAttribute("t").getValue());
    request.getAttribute("a");

    String mcl = request.getAttribute("mcl").getValue();

    StaffSession staff = AppConfig.findStaffByType(staffid);
    // staff is existed, and check the connection is the same
    if ((staff != null) && (staff.getConnection().equals(session))) {
      TranscriptBucket tb = null;
      // If msgr names no room, nothing is sent back and nothing is logged.
      if ((tb = staff.findRoom(request.getAttribute("msgr").getValue())) != null) {
        ChatService cg = tb.getGroup();
        Room[] rooms = cg.getRooms();
        Message response = request.clone();
        // check visitor exist
        for (Room room : rooms) {
          ChatClient visitor = room.getClientByName(mcl);
          if (visitor != null && visitor.getStaffCount() == 1) {
            tb.setMessage(mcl);
          }
        }
        response.putAttribute("c", tb.getMessage());
        //check the visitor whether  set the personal info 
        if (tb.getMessage().length() == 0 || !tb.getMessage().equals(mcl)) {
          response.putAttribute("r", "1");
        }
        else {
          response.putAttribute("r", "0");
        }
        staff.getConnection().send(response);
      }
    }
    else {
      LOG.error("Invalid bot message -- personal info, connection close");
    }
  }
}
