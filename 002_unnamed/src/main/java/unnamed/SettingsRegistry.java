/*
 * Keeps shared d messages that differ only in their m attribute code, plus newSetting for any
 * other code. killConnection logs out whatever chat client or chat session is tied to a connection
 * and then closes it. Static initializers run in textual order at class load, so every shared
 * message has its code before the class can be used.
 */
package unnamed;

import org.apache.log4j.Logger;

public class SettingsRegistry {

    /**
     * These two get their codes 16 and 18 in the last static block below, not next to their
     * declarations.
     */
    public static Message loginSetting = new Message("d");
    public static Message logoutSetting = new Message("d");

    private static Message defaultSetting = (new Message("d"));

    static {
        defaultSetting.putAttribute("m", "1");
    }

    /**
     * The public messages are single shared objects, so attributes added to one reach every sender
     * that uses it.
     */
    public static Message serverSetting = (new Message("d"));

    static {
        serverSetting.putAttribute("m", "2");
    }

    public static Message clientSetting = new Message("d");

    static {
        clientSetting.putAttribute("m", "3");
    }

    public static Message routeSetting = (new Message("d"));

    static {
        routeSetting.putAttribute("m", "4");
    }

    public static Message sessionSetting = (new Message("d"));

    static {
        sessionSetting.putAttribute("m", "5");
    }

    public static Message timeoutSetting = (new Message("d"));

    static {
        timeoutSetting.putAttribute("m", "6");
    }

    public static Message retrySetting = (new Message("d"));

    static {
        retrySetting.putAttribute("m", "7");
    }

    public static Message hiddenSetting = (new Message("d"));

    static {
        hiddenSetting.putAttribute("m", "0");
    }

    public static Message pingSetting = (new Message("d"));

    static {
        pingSetting.putAttribute("m", "13");
    }

    public static Message queueSetting = (new Message("d"));

    static {
        queueSetting.putAttribute("m", "14");
    }

    public static Message limitSetting = (new Message("d"));

    static {
        limitSetting.putAttribute("m", "15");
    }

    static {
        loginSetting.putAttribute("m", "16");
        logoutSetting.putAttribute("m", "18");
    }

    /**
     * Returns a fresh message on each call; newSetting(16) matches loginSetting's content but is a
     * separate object that callers may change.
     */
    public static Message newSetting(int i) {
        Message setting = new Message("d");
        setting.putAttribute("m", String.valueOf(i));
        return setting;
    }

    private static Logger logger = Logger.getLogger(SettingsRegistry.class);

    /**
     * log out whatever is attached to the connection and close it
     *
     * @param arg ClientSession or its attachment
     */
    public static void killConnection(Object arg) {
        // Stays null when arg is an attachment, so in that case the attachment is only logged out
        // and nothing is closed.
        ClientSession session = null;
        try {
            Object s = null;
            Object obj = arg;
            if (obj instanceof ClientSession) {
                session = (ClientSession) obj;
                s = session.getAttachment();
            } else {
                s = obj;
            }
            if (s != null) {
                ChatClient client = null;
                // A registered client is taken out of the registry and logged out first; the chat
                // session lookup runs only when no client matches.
                if ((client = ChatClient.unregister(s)) != null) {
                    client.finishSession();
                } else {
                    ChatSession chatSession = null;
                    if ((chatSession = ChatSession.lookup(s)) != null) {
                        chatSession.disconnect();
                    }
                }
            }
            if (session == null) {
                return;
            }
            session.close2(0);
        } catch (Exception e) {

            logger.info("[logoutError]kill connection error");

            // On any exception the connection is still closed when it is known.
            if (session != null) {
                session.close2(0);
            }
        }
    }

}
