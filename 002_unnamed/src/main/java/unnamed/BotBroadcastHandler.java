/*
 * Answers a bot's request for a session list. The sender is accepted only if it is the connection
 * of the staff session found by the numeric "t" attribute. The room named by "msgr" then leads to
 * its group, and a clone of the request gathers one session message per client across all of that
 * group's rooms before it is sent back on the same connection.
 */
package unnamed;

import com.alsara.jchat.AppConfig;

import org.apache.log4j.Logger;

public final class BotBroadcastHandler implements  MessageHandler {
    private static Logger logger = Logger.getLogger(BotMessageHandler4.class);

    public final void  handle(final ClientSession s, final Object o) {
        final Message msg = (Message) o;
        // Integer.parseInt throws NumberFormatException if "t" is missing digits or not a decimal
        // int.
        final int i = Integer.parseInt(msg.getAttribute("t").getValue());
        msg.getAttribute("a");
        final StaffSession staff = AppConfig.findStaffByType(i);
        // The staff must exist and own this very session; a message arriving on any other
        // connection is only logged.
        final boolean isValid = staff != null && staff.getConnection().equals(s);
        if (isValid) {
            final TranscriptBucket room = staff.findRoom(msg.getAttribute("msgr").getValue());
            if (room != null) {
                final ChatService group = room.getGroup();
                final Room[] rooms = group.getRooms();
                // Children are added to a clone, so the received message stays unchanged.
                final Message cloned = msg.clone();
                for (int j = 0; j < rooms.length; j++) {
                    final Room room2 = rooms[j];
                    final ChatClient[] clients2 = room2.getClients();
                    for (int k = 0, n = clients2.length; k < n; k++) {
                        final ChatClient client2 = clients2[k];
                        // Only clients whose staff count is exactly 1 are listed.
                        if (client2.getStaffCount() == 1) {
                            cloned.addChild(client2.buildSessionMessage());
                        }
                    }

                }
                staff.getConnection().send(cloned);
            }
        } else {
            logger.error("Invalid bot message -- personal info, connection close");
        }
    }
}
