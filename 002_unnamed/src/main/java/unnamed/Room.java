/*
 * Tracks one department of a chat group. Joined clients go into a map keyed by their attachment,
 * staff register in a second map, and every broadcast goes only to those registered staff
 * connections. Joins are refused while the room is moderated, or while a name or IP sits in the
 * recent-access maps; recordAccess and recordIp fill those maps and expireRecords empties them
 * after the group's timeout. removeStaff and restoreStaff work as a pair: the first marks a
 * staff's visitors with staff count 2, and the second reattaches visitors so marked when a staff
 * with the same login returns.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

public class Room {
    private String name = "";
    /**
     * Joined clients keyed by the client's attachment object; a key already present blocks a
     * second join without force.
     */
    private ConcurrentHashMap clients = new ConcurrentHashMap();
    /**
     * Staff clients keyed by attachment; only these receive broadcast.
     */
    private ConcurrentHashMap staffs = new ConcurrentHashMap();
    private static final Logger logger = Logger.getLogger(Room.class);
    private ChatService server = null;
    private int roomId;
    private boolean salEnabled = true;
    private boolean shlEnabled = true;
    private String description = "";
    private boolean visible = true;
    private boolean dcqEnabled = false;
    private int ledLevel = 0;
    private boolean eseEnabled = true;
    private String greeting = "";
    private String announcement = "";
    /**
     * Names and IPs mapped to the millisecond time they were recorded; any key present blocks a
     * join until expireRecords removes it.
     */
    private final ConcurrentHashMap recentNames = new ConcurrentHashMap();
    private final ConcurrentHashMap recentIps = new ConcurrentHashMap();
    private boolean moderated = false;

    public final boolean isModerated() {
        // Moderation counts only while the group's getCount is non-zero; at zero this returns
        // false whatever moderated holds.
        if (this.server.getCount() != 0) {
            return this.moderated;
        }
        return false;
    }

    public final void setModerated(boolean moderated) {
        this.moderated = moderated;
    }

    public final String getName() {
        return this.name;
    }

    public final void setName(String name) {
        this.name = name;
    }

    private boolean containsClient(Object key) {
        return this.clients.containsKey(key);
    }

    /**
     * Checks run in a fixed order and the first match sets the result count: 6 for a moderated
     * visitor, 2 for a recent IP, 2 for a recent name of a non-visitor, 1 when already present, 0
     * when joined, 4 when the client already has a room. force skips every check except the
     * recent-name one, so a forced staff with a recent name still gets 2.
     */
    public final Counter join(ChatClient client, boolean force) {
        Counter result = new Counter();
        if (isModerated() && client.isVisitor() && !force) {
            result.setCount(6);
        } else if (!force && isRecentIp(client.getIp())) {
            result.setCount(2);
        } else if (!client.isVisitor() && isRecentName(client.getUserId())) {
            result.setCount(2);
        } else if (!force && containsClient(client.getAttachment())) {
            result.setCount(1);
        } else if (force || client.getRoom() == null) {
            // The client's room is set first, so a later unforced join of the same client hits the
            // getRoom check and gets 4; then the client is stored, announced to staff and logged
            // as roster event 3.
            result.setCount(0);
            client.setRoom(this);
            this.clients.put(client.getAttachment(), client);
            broadcast(client.buildVisitorMessage());
            this.server.roster.logEvent(client, 3);
            Logger logger = Room.logger;
            StringBuilder append = new StringBuilder("user ").append(client.getUserId()).append(" enter the department -- ").append(this.name).append("(");
            Room room = this;
            logger.info(append.append(room.roomId).append(")").toString());
        } else {
            result.setCount(4);
        }
        return result;
    }

    /**
     * Runs join's checks in the same order with no bypass, and a successful join is not broadcast:
     * only the given staff gets the visitor message, marked with "as" set to "1".
     */
    public final Counter joinAndNotify(ChatClient client, boolean force, ChatClient staff) {
        Counter result = new Counter();
        if (isModerated() && client.isVisitor()) {
            result.setCount(6);
        } else if (isRecentIp(client.getIp())) {
            result.setCount(2);
        } else if (!client.isVisitor() && isRecentName(client.getUserId())) {
            result.setCount(2);
        } else if (containsClient(client.getAttachment())) {
            result.setCount(1);
        } else if (client.getRoom() != null) {
            result.setCount(4);
        } else {
            result.setCount(0);
            client.setRoom(this);
            this.clients.put(client.getAttachment(), client);
            Message cloneClientMessage = client.buildVisitorMessage();
            cloneClientMessage.putAttribute("as", "1");
            staff.getConnection().send(cloneClientMessage);
            this.server.roster.logEvent(client, 3);
            Logger logger = Room.logger;
            StringBuilder append = new StringBuilder("user ").append(client.getUserId()).append(" enter the department -- ").append(this.name).append("(");
            Room room = this;
            logger.info(append.append(room.roomId).append(")").toString());
        }
        return result;
    }

    /**
     * Returns the removed client, or null with nothing sent when the key is absent. The client's
     * staff, if any, stops watching it, and a QuitClient with "kp" set to 1 for a kick or 0
     * otherwise goes to this room's staff and to all of the group's sessions.
     */
    public final ChatClient leave(Object key, boolean kicked) {
        ChatClient client = (ChatClient) this.clients.remove(key);
        ChatClient staffClient = client != null ? client.getStaffClient() : null;
        if (staffClient != null) {
            staffClient.removeWatchingRoom(client.getSessionId());
        }
        if (client != null) {
            Message payload = new Message("QuitClient");
            payload.putAttribute("u", client.getUserId());
            payload.putAttribute("sid", client.getSessionId());
            payload.putAttribute("nk", client.getNickname());
            payload.putAttribute("kp", kicked ? "1" : "0");
            broadcast(payload);
            client.getGroupRef().broadcastToSessions(payload);
        }
        return client;
    }

    public final ChatClient getClientByName(String name) {
        String id = name.toLowerCase();
        ChatClient client = null;
        // Searches a snapshot of the map; the match ignores case on user id, and with two matches
        // either may come back, since ConcurrentHashMap has no fixed order.
        ArrayList subList = new ArrayList(this.clients.values());
        Iterator iter = subList.iterator();
        while (iter.hasNext()) {
            ChatClient c = (ChatClient) iter.next();
            if (id.equals(c.getUserId().toLowerCase())) {
                client = c;
                break;
            }
        }
        return client;
    }

    /**
     * Same snapshot search as getClientByName, ignoring case, but on session id.
     */
    public final ChatClient getClientBySid(String sid) {
        ChatClient client = null;
        String lowerCase = sid.toLowerCase();
        Iterator iter = new ArrayList(this.clients.values()).iterator();
        while (iter.hasNext()) {
            ChatClient c = (ChatClient) iter.next();
            if (lowerCase.equals(c.getSessionId().toLowerCase())) {
                client = c;
                break;
            }
        }
        return client;
    }

    /**
     * Each visitor with staff count 2 whose recorded staff has this login, ignoring case, gets
     * count 1, this staff object and a StaffOnline notice, and is listed in RestoreClients.
     */
    public final Message restoreStaff(ChatClient staff) {
        boolean found = false;
        ArrayList subList = new ArrayList(this.clients.values());
        String login = staff.getUserId();
        Message os = new Message("StaffOnline");
        os.putAttribute("u", login);
        Message message = new Message("RestoreClients");
        message.putAttribute("staff", login);
        Iterator iter = subList.iterator();
        while (iter.hasNext()) {
            ChatClient c = (ChatClient) iter.next();
            if (c.getStaffCount() == 2 && c.getStaffClient().getUserId().equalsIgnoreCase(login)) {
                String u = c.getUserId();
                Message child = new Message("client");
                child.putAttribute("u", u);
                child.putAttribute("sid", c.getSessionId());
                child.putAttribute("r", new StringBuilder(String.valueOf(c.getRoom().roomId)).toString());
                child.putAttribute("ip", c.getIp());
                child.putAttribute("ct", String.valueOf(c.getCreationTime()));
                message.addChild(child);
                c.setStaffCount(1);
                c.setStaffClient(staff);
                found = true;
                c.sendToConnection(os);
            }
        }
        // The list is broadcast before the staff is put in staffs, so this staff is not among the
        // room's broadcast targets; its copy is the returned clone. null means no visitor matched,
        // yet the staff is still registered.
        if (found) {
            broadcast(message);
            this.server.broadcastToSessions(message);
            Logger logger2 = logger;
            StringBuilder append = new StringBuilder("room ");
            Room room = this;
            logger2.info(append.append(room.roomId).append(" restore the staff -- ").append(staff.getUserId()).toString());
        }
        this.staffs.put(staff.getAttachment(), staff);
        if (found) {
            return message.clone();
        }
        return null;
    }

    /**
     * Does nothing unless the key is registered. Visitors whose staff has this login keep that
     * staff reference but get count 2, which restoreStaff later matches. Each also gets a
     * StaffOffline notice; a failed send is ignored so the marking goes on.
     */
    public final void removeStaff(Object key) {
        ChatClient staff = (ChatClient) this.staffs.remove(key);
        if (staff != null) {
            ArrayList subList = new ArrayList(this.clients.values());
            String login = staff.getUserId();
            Message os = new Message("StaffOffline");
            os.putAttribute("u", login);
            Message message = new Message("LostClients");
            message.putAttribute("staff", login);
            boolean found = false;
            Iterator iter = subList.iterator();
            while (iter.hasNext()) {
                ChatClient c = (ChatClient) iter.next();
                if (c.getStaffClient() != null && c.getStaffClient().getUserId().equals(login)) {
                    String u = c.getUserId();
                    Message child = new Message("client");
                    child.putAttribute("u", u);
                    child.putAttribute("sid", c.getSessionId());
                    message.addChild(child);
                    c.setStaffCount(2);
                    try {
                        c.sendToConnection(os);
                    } catch (Exception e) {
                    }
                    found = true;
                }
            }
            if (found) {
                broadcast(message);
                this.server.broadcastToSessions(message);
            }
            Logger logger2 = logger;
            StringBuilder append = new StringBuilder("room ");
            Room room = this;
            logger2.info(append.append(room.roomId).append(" remove the staff -- ").append(staff.getUserId()).toString());
        }
    }

    public final Message buildClientList() {
        Message message = new Message("clients");
        Iterator it = new ArrayList(this.clients.values()).iterator();
        while (it.hasNext()) {
            ChatClient client = (ChatClient) it.next();
            message.addChild(client.buildVisitorMessage());
        }
        return message;
    }

    public final void broadcast(Message message) {
        int i = 0;
        // Only registered staff receive this; clients in the other map do not. A snapshot lets
        // staff come and go during the loop, and a disconnected session or failed send is skipped
        // without stopping the rest.
        ArrayList subList = new ArrayList(this.staffs.values());
        while (i < subList.size()) {
            ChatClient client = (ChatClient) subList.get(i);
            if (client != null) {
                ClientSession sess = client.getConnection();
                if (sess != null && sess.isConnected()) {
                    try {
                        sess.send(message);
                    } catch (Exception e) {
                    }
                }
            }
            i++;
        }
    }

    public final ChatClient[] getClients() {
        // Returns a new array, so later joins and leaves do not change it.
        return (ChatClient[]) this.clients.values().toArray(new ChatClient[0]);
    }

    public final boolean hasStaff() {
        if (this.staffs.size() > 0) {
            return true;
        }
        return false;
    }

    public final int getRoomId() {
        return this.roomId;
    }

    public final void setRoomId(int id) {
        this.roomId = id;
    }

    public final void setSalEnabled(boolean salEnabled) {
        this.salEnabled = salEnabled;
    }

    public final void setShlEnabled(boolean shlEnabled) {
        this.shlEnabled = shlEnabled;
    }

    public final void setDescription(String description) {
        this.description = description;
    }

    public final void setVisible(boolean visible) {
        this.visible = visible;
    }

    public final void setDcqEnabled(boolean dcqEnabled) {
        this.dcqEnabled = dcqEnabled;
    }

    public final void setLedLevel(int ledLevel) {
        this.ledLevel = ledLevel;
    }

    public final void setEseEnabled(boolean eseEnabled) {
        this.eseEnabled = eseEnabled;
    }

    public final void setGreeting(String greeting) {
        this.greeting = greeting;
    }

    public final void setAnnouncement(String announcement) {
        this.announcement = announcement;
    }

    public final ChatService getServer() {
        return this.server;
    }

    public final void setServer(ChatService server) {
        this.server = server;
    }

    /**
     * Flags are written as "1" or "0"; "l" says whether any staff is registered, and "mo" comes
     * from isModerated, so it reads 0 whenever the group's count is 0.
     */
    public final Message toRoomInfo() {
        Message message = new Message("r");
        Room room = this;
        message.putAttribute("id", new StringBuilder(String.valueOf(room.roomId)).toString());
        Room room2 = this;
        message.putAttribute("name", room2.name);
        message.putAttribute("l", hasStaff() ? "1" : "0");
        Room room3 = this;
        message.putAttribute("sal", room3.salEnabled ? "1" : "0");
        Room room4 = this;
        message.putAttribute("shl", room4.shlEnabled ? "1" : "0");
        Room room5 = this;
        message.putAttribute("de", room5.description);
        Room room6 = this;
        message.putAttribute("v", room6.visible ? "1" : "0");
        Room room7 = this;
        message.putAttribute("dcq", room7.dcqEnabled ? "1" : "0");
        Room room8 = this;
        message.putAttribute("led", new StringBuilder(String.valueOf(room8.ledLevel)).toString());
        Room room9 = this;
        message.putAttribute("ese", room9.eseEnabled ? "1" : "0");
        Room room10 = this;
        message.putAttribute("gm", room10.greeting);
        Room room11 = this;
        message.putAttribute("am", room11.announcement);
        message.putAttribute("mo", isModerated() ? "1" : "0");
        return message;
    }

    private boolean isRecentName(String name) {
        return this.recentNames.containsKey(name);
    }

    private boolean isRecentIp(String ip) {
        return this.recentIps.containsKey(ip);
    }

    public final void recordAccess(String name, String ip) {
        // Nothing is recorded when the group timeout is 0 minutes; otherwise name and IP share one
        // timestamp.
        if (this.server.getTimeoutMinutes() != 0) {
            Long time = new Long(System.currentTimeMillis());
            this.recentNames.put(name, time);
            this.recentIps.put(ip, time);
        }
    }

    /**
     * Removes entries at least the timeout old: with 5 minutes, anything recorded 300000 ms or
     * more ago goes. With a timeout of 0 every entry is removed, since each age is at least 0. The
     * locks only serialise concurrent expireRecords calls, and removing during the key walk is
     * allowed by ConcurrentHashMap's weakly consistent enumeration.
     */
    public final void expireRecords() {
        synchronized (this.recentNames) {
            Enumeration<String> enumNames = this.recentNames.keys();
            while (enumNames.hasMoreElements()) {
                String name = enumNames.nextElement();
                Long time = (Long) this.recentNames.get(name);
                long delta = System.currentTimeMillis() - time.longValue();
                if (delta >= this.server.getTimeoutMinutes() * 60 * 1000) {
                    this.recentNames.remove(name);
                }
            }
        }
        synchronized (this.recentIps) {
            Enumeration<String> enumIps = this.recentIps.keys();
            while (enumIps.hasMoreElements()) {
                String ip = enumIps.nextElement();
                Long time2 = (Long) this.recentIps.get(ip);
                long delta2 = System.currentTimeMillis() - time2.longValue();
                if (delta2 >= this.server.getTimeoutMinutes() * 60 * 1000) {
                    this.recentIps.remove(ip);
                }
            }
        }
    }

    /**
     * Unlike recordAccess, this records the IP even when the timeout is 0.
     */
    public final void recordIp(String ip) {
        this.recentIps.put(ip, new Long(System.currentTimeMillis()));
    }

    /**
     * Sends only to clients with no staff attached, using a snapshot, skipping disconnected
     * sessions and ignoring failed sends.
     */
    public final void broadcastToNonStaff(Message message) {
        ArrayList subList = new ArrayList(this.clients.values());
        int i = 0;
        while (i < subList.size()) {
            ChatClient client = (ChatClient) subList.get(i);
            if (client != null && client.getStaffClient() == null) {
                ClientSession session = client.getConnection();
                if (session != null && session.isConnected()) {
                    try {
                        session.send(message);
                    } catch (Exception e) {
                    }
                }
            }
            i++;
        }
    }

    /**
     * Empties all four maps without sending any notice or clearing the clients' room references.
     */
    public final void clearAll() {
        this.clients.clear();
        this.staffs.clear();
        this.recentNames.clear();
        this.recentIps.clear();
    }
}
