package unnamed;

public final class ActivityMonitor
{
    /**
     * The array index is the action code: 0 is "connect" and 7 is "disconnect". A code outside
     * 0..7 throws at the lookup below, after the broadcast has already been sent.
     */
    private static String []actionNames = { "connect", "login", "logout", "enter room", "quit room", "change room", "kicked", "disconnect" };
    private ChatService server;


    public ActivityMonitor(ChatService server)
    {
        this.server = server;
    }

    /**
     * Logs a user action and broadcasts the event to any monitoring sessions.
     * @param client the ChatClient performing the event
     * @param action the type of event (logon, logoff, etc.)
     */
    public final void logEvent(ChatClient client, int action)
    {
        Message monMessage = new Message("Monitor");
        String user = client.getUserId();
        String sid = client.getSessionId();
        String country = client.getCountry();
        String ip = client.getIp();

        Room room = client.getRoom();
        String roomName = "";
        if (room != null)
            roomName = room.getName();

        // Type 0 is the default, 1 is staff and 2 is admin. Admin is tested first, so an admin
        // (whose isStaff is also true) reports 2; the visitor-only attributes are added only when
        // neither applies.
        int type = 0;
        if (client.isAdmin())
        {
            type = 2;
        }
        else if (client.isStaff())
        {
            type = 1;
        }
        else if (client.isVisitor())
        {
            monMessage.putAttribute("br", client.getBrowser());
            monMessage.putAttribute("resolution", client.getResolution());
            monMessage.putAttribute("question", client.getQuestion());
            monMessage.putAttribute("tz", client.getTimezone());
            monMessage.putAttribute("lang", client.getLanguage());
        }

        monMessage.putAttribute("user", user);
        monMessage.putAttribute("sid", "" + sid);
        monMessage.putAttribute("country", country);
        monMessage.putAttribute("ip", ip);
        monMessage.putAttribute("room", roomName);
        monMessage.putAttribute("type", "" + type);
        monMessage.putAttribute("action", "" + action);

        server.broadcastToSessions(monMessage);

        // now log it
        if (user.equals("")) user = "Anonymous";
        // Only the log line shows "Anonymous". The broadcast already went out with the empty name.
        String info = user + " - (" + sid +" "+ country + ") -- ";
        info += actionNames[action];
        // "connect" also logs the address
        if (action == 0)
            info += " -- " + ip;
        server.log.info(info);
    }
}
