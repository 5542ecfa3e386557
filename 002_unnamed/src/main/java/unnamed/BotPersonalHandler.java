/*
 * Hands a bot the pending text of one room. It first makes the same check that the sending session
 * is the connection of the staff found by "t". The room named by "msgr" then gives up its stored
 * message, which goes back on a clone in attribute "c" with a flag in "r".
 */
package unnamed;

import com.alsara.jchat.AppConfig;

import org.apache.log4j.Logger;

public final class BotPersonalHandler implements  MessageHandler {
    private static Logger logger = Logger.getLogger(BotMessageHandler4.class);

    public final void  handle(final ClientSession s, final Object o) {
        final Message msg = (Message) o;
        final int i = Integer.parseInt(msg.getAttribute("t").getValue());
        msg.getAttribute("a");

        final StaffSession staff = AppConfig.findStaffByType(i);
        final boolean isValid = staff != null && staff.getConnection().equals(s);
        if (isValid) {
            final TranscriptBucket room = staff.findRoom(msg.getAttribute("msgr").getValue());
            if (room != null) {
                final Message cloned = msg.clone();
                final String message = room.getMessage();
                // The stored text is cleared before sending, so each text goes out once; a second
                // request gets "" with "r" set to "1".
                room.setMessage("");
                if (message.length() != 0) {
                    cloned.putAttribute("r", "0");
                } else {
                    cloned.putAttribute("r", "1");
                }
                cloned.putAttribute("c", message);
                staff.getConnection().send(cloned);
            }
        } else {
            logger.error("Invalid bot message -- personal info, connection close");
        }
    }
}
