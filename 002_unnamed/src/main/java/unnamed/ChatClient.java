package unnamed;

import com.alsara.core.util.FullReport;
import com.alsara.jchat.AppConfig;
import com.alsara.jchat.metadata.Transcript;
import com.alsara.jchat.metadata.TranscriptContent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.jdom.Element;

/**
 * Holds one participant's session state. A process-wide static registry of clients, keyed by any
 * object, is also kept here.
 */
public final class ChatClient {
    /**
     * Shared by all threads through register, unregister and lookup. The map is raw, and values
     * are cast back to ChatClient.
     */
    private static ConcurrentHashMap clients
            = new ConcurrentHashMap();
    private String userId = "";
    private String nickname = "";
    private String password = "";
    private Room room = null;
    private boolean connected = false;
    private boolean admin = false;
    private long creationTime;
    private long lastActivityTime;
    private String country = "Unknown";
    private String ip = "";
    private String sessionId;
    private ChatService group = null;
    private boolean staff = false;
    private boolean visitor = false;
    private int staffCount = 0;
    private ChatClient staffClient = null;
    private ConcurrentHashMap nickClients = new ConcurrentHashMap();
    private ConcurrentHashMap ipClients = new ConcurrentHashMap();
    private Message lastMessage = null;
    private String location = "";
    private FullReport cipher;
    private String encodingKey = "";
    private boolean available = false;
    /**
     * Buffers messages from sendToConnection until flushMessages drains them.
     */
    private List messageLog = Collections.synchronizedList(new LinkedList());
    /**
     * Entries are added lower-cased by setStaffClient, and removeRecentName lower-cases its
     * argument. hasRecentName compares its argument exactly as given.
     */
    private CopyOnWriteArrayList recentNames = new CopyOnWriteArrayList();
    private ClientSession connection = null;
    private Object attachment = null;
    private ChatStats stats = null;
    private AtomicInteger staffCounter = new AtomicInteger(0);
    private AtomicInteger replyCount = new AtomicInteger(0);
    private CopyOnWriteArrayList transcripts = new CopyOnWriteArrayList();
    private ChatVisitorInfo visitorInfo;
    private String browser = "";
    private String osName = "";
    private String refUrl = "";
    private String keyword = "";
    private String searchEngine = "";
    private float rating = 0.0f;
    private String browserName = "";
    private HashMap batches = new HashMap();
    private ArrayList tags = new ArrayList();
    private boolean flagged = false;
    private int level = -1;
    private String resolution = "";
    private String question = "";
    private String visitorEmail = "";
    private ArrayList replies = new ArrayList();
    private String timezone = "";
    private String browserKey = "";
    private String language = "";
    private ArrayList batchList = new ArrayList();
    private AtomicLong totalWait = new AtomicLong(0L);
    private AtomicInteger sentCount = new AtomicInteger(0);
    private AtomicInteger missedCount = new AtomicInteger(0);
    private AtomicLong responseTotal = new AtomicLong(0L);
    private AtomicInteger responseTimes = new AtomicInteger(0);
    private AtomicLong waitCounter = new AtomicLong(0L);
    private HashSet watchingRooms = new HashSet();
    private String uuid = "";
    private String uid = "";
    private String sidText = "";
    private int responseCount = 0;

    /**
     * creationTime stays 0 until start or setCreationTime runs. Only lastActivityTime is stamped
     * here.
     */
    public ChatClient(Object attachment, String sessionId, ChatService group) {
        this.attachment = attachment;
        this.lastActivityTime = System.currentTimeMillis();
        this.sessionId = sessionId;
        this.group = group;
        this.visitorInfo = new ChatVisitorInfo(this);
    }

    /**
     * The nickname defaults to the user id. The visitor start time and creationTime share one
     * clock reading, so they are equal. lastActivityTime is read separately and may be a
     * millisecond later.
     */
    public final void start(String userId, String password) {
        this.group.getFilter();
        long currentTime = System.currentTimeMillis();
        this.userId = userId;
        this.password = password;
        this.connected = true;
        this.nickname = userId;
        this.lastActivityTime = System.currentTimeMillis();

        this.visitorInfo.setStartTime(currentTime);
        this.creationTime = currentTime;
    }

    /**
     * Joins the children of the last message as "label=data" pairs. For example, (x,1) and (y,2)
     * give "x=1 , y=2". The result is empty when there is no last message or it has no children.
     * Each child must carry both attributes, since JDOM's getAttribute returns null when one is
     * missing.
     */
    public final String getQuestionText() {
        String s = "";
        if (this.lastMessage != null) {
            Iterator iterator = this.lastMessage.getChildren().iterator();

            while (true) {
                if (!iterator.hasNext()) {
                    return s;
                }

                Element element = (Element) iterator.next();
                String label = element.getAttribute("label").getValue();
                String data = element.getAttribute("data").getValue();
                // The separator goes in front of every pair except the first.
                if (!s.equals("")) {
                    s = s + " , ";
                }

                s = s + label + "=" + data;
            }
        }

        return s;
    }

    public final void setLocation(String location) {
        this.location = location;
    }

    public final String getLocation() {
        return this.location;
    }

    public final ChatService getGroupRef() {
        return this.group;
    }

    public final void touch() {
        this.lastActivityTime = System.currentTimeMillis();
    }

    public final String getSessionId() {
        return this.sessionId;
    }

    public final long getCreationTime() {
        return this.creationTime;
    }

    public final long getLastActivityTime() {
        return this.lastActivityTime;
    }

    public final String getUserId() {
        return this.userId;
    }

    public final void setRoom(Room room) {
        this.room = room;
    }

    public final Room getRoom() {
        return this.room;
    }

    public final void markAdmin(boolean b) {
        this.admin = true;
    }

    public final boolean isAdmin() {
        return this.admin;
    }

    /**
     * Returns a snapshot; later register or unregister calls do not change the returned array.
     */
    public static ChatClient[] getAllClients() {
        return (ChatClient[]) clients.values().toArray(new ChatClient[0]);
    }

    public final void setCountry(String country) {
        this.country = country;
    }

    public final void setIp(String ip) {
        this.ip = ip;
    }

    public final String getCountry() {
        return this.country;
    }

    public final String getIp() {
        return this.ip;
    }

    public static int getClientCount() {
        return clients.size();
    }

    /**
     * Replaces any client already stored under the same key. ConcurrentHashMap rejects a null key
     * or value.
     */
    public static void register(Object key, ChatClient client) {
        clients.put(key, client);
    }

    /**
     * Returns null when no client is stored under the key.
     */
    public static ChatClient unregister(Object key) {
        return (ChatClient) clients.remove(key);
    }

    public static ChatClient lookup(Object key) {
        return (ChatClient) clients.get(key);
    }

    public final boolean isNewVisitor() {
        return this.connected && this.password.length() == 0;
    }

    public final void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public final String getNickname() {
        return this.nickname;
    }

    public final void markStaff(boolean b) {
        this.staff = true;
    }

    public final boolean isStaff() {
        return this.admin ? true : this.staff;
    }

    public final void markVisitor() {
        this.visitor = true;
    }

    public final boolean isVisitor() {
        return this.visitor;
    }

    public final void setStaffCount(int count) {
        this.staffCount = count;
    }

    public final int getStaffCount() {
        return this.staffCount;
    }

    /**
     * Requires a room, because its id is read without a check. "staff" is added only when
     * staffCount is non-zero and a staff client is set. visitorInfo is never set to null in this
     * class, so "tid" and "rm" are always present.
     */
    public final Message buildVisitorMessage() {
        Message message = new Message("u");
        message.addAttribute("userid", this.userId);
        message.addAttribute("nk", this.nickname);
        message.addAttribute("country", this.country);
        message.addAttribute("ip", this.ip);
        message.addAttribute("p", this.getQuestionText());
        message.addAttribute("r", "" + this.room.getRoomId());
        if (this.staffCount != 0 && this.staffClient != null) {
            message.addAttribute("staff", this.staffClient.userId);
        }

        message.addAttribute("l", this.location);
        message.addAttribute("bt", this.browser);
        message.addAttribute("dr", this.resolution);
        message.addAttribute("q", this.question);
        message.addAttribute("ct", "" + this.creationTime);
        message.addAttribute("s", "" + this.staffCount);
        message.addAttribute("av", this.available ? "1" : "0");
        message.addAttribute("tz", this.timezone);
        message.addAttribute("lang", this.language);
        message.addAttribute("sid", this.sessionId);
        message.addAttribute("uuid", this.uuid);
        message.addAttribute("cp", this.browserName);
        message.addAttribute("os", this.osName);
        message.addAttribute("ref", this.refUrl);
        message.addAttribute("unid", this.browserKey);
        message.addAttribute("ts", this.flagged ? "1" : "0");
        Transcript transcript;
        if ((transcript = this.visitorInfo) != null) {
            message.addAttribute("tid", transcript.getId());
            message.addAttribute("rm", transcript.getRemark());
        }

        return message;
    }

    public final ChatClient getStaffClient() {
        return this.staffClient;
    }

    /**
     * Records this client's lower-cased user id in the staff client's recent names, so userId must
     * be non-null. Passing null only drops the link, and a previous staff client keeps the name.
     */
    public final void setStaffClient(ChatClient staffClient) {
        this.staffClient = staffClient;
        if (staffClient != null) {
            staffClient.recentNames.add(this.userId.toLowerCase());
        }

    }

    /**
     * Does nothing without a room; otherwise the status is broadcast to everyone in it.
     */
    public final void addStaffStatus(String staff, int status) {
        if (this.room == null) {
            return;
        }

        Message message = new Message("ClientStatus");
        message.addAttribute("s", "" + 1);
        message.addAttribute("u", this.userId);
        message.addAttribute("staff", staff);
        message.addAttribute("ip", this.ip);
        message.addAttribute("r", "" + this.room.getRoomId());
        message.addAttribute("c", this.country);
        message.addAttribute("sid", this.sessionId);
        message.addAttribute("uuid", this.uuid);
        this.room.broadcast(message);
    }

    /**
     * Keyed by lower-cased user id, so a second client with the same id in any case replaces the
     * first.
     */
    public final void addNickClient(ChatClient client) {
        this.nickClients.put(client.userId.toLowerCase(), client);
    }

    public final void addIpClient(ChatClient client) {
        this.ipClients.put(client.userId.toLowerCase(), client);
    }

    public final void removeNickClient(String key) {
        this.nickClients.remove(key.toLowerCase());
    }

    public final void removeIpClient(String key) {
        this.ipClients.remove(key.toLowerCase());
    }

    /**
     * The lookup is case-insensitive and returns null for an unknown key. The entry can vanish
     * between containsKey and get, in which case null is returned.
     */
    public final ChatClient findNickClient(String key) {
        key = key.toLowerCase();
        if (this.nickClients.containsKey(key)) {
            ChatClient client = (ChatClient) this.nickClients.get(key);
            if (client == null) {
                this.nickClients.remove(key);
            }

            return client;
        } else {
            return null;
        }
    }

    /**
     * Requires a room. Unlike buildVisitorMessage, a non-zero staffCount here assumes staffClient
     * is set.
     */
    public final Message buildSessionMessage() {
        Message message = new Message("ClientSession");
        String staff = "";
        if (this.staffCount != 0) {
            staff = this.staffClient.userId;
        }

        String client = this.userId;
        message.addAttribute("staff", staff);
        message.addAttribute("client", client);
        message.addAttribute("sid", this.sessionId);
        message.addAttribute("cip", this.ip);
        message.addAttribute("roomID", "" + this.room.getRoomId());
        message.addAttribute("country", this.country);
        message.addAttribute("nk", this.nickname);
        message.addAttribute("ct", "" + this.creationTime);
        message.addAttribute("rname", this.room.getName());
        message.addAttribute("question", this.question);
        message.addAttribute("tz", this.timezone);
        message.addAttribute("lang", this.language);
        message.addAttribute("br", this.browser);
        message.addAttribute("ac", String.valueOf(this.staffCount));
        message.addAttribute("resolution", this.resolution);
        return message;
    }

    /**
     * Every message is kept in the pages list, then forwarded to each ip client with a live
     * connection. The values are copied first, so changes to ipClients during sending do not
     * affect this pass.
     */
    public final void addMessage(Message message) {
        try {
            this.replies.add(message);
        } catch (Exception e) {
        }

        if (this.ipClients.isEmpty()) {
            return;
        }

        ArrayList watchers;
        for (Iterator iterator
                = (watchers = new ArrayList(this.ipClients.values())).iterator(); iterator.hasNext(); ) {
            ChatClient watcher = (ChatClient) iterator.next();
            if (watcher.connection != null && watcher.connection.isConnected()) {
                watcher.connection.send(message);
            }
        }

    }

    public final void setRemark(String remark) {
        this.visitorInfo.setRemark(remark);
    }

    public final void setLastMessage(Message lastMessage) {
        this.lastMessage = lastMessage;
    }

    /**
     * Delivers only once the client signed in as a visitor. A FilteredSession connection gets the message at
     * once; any other connection, or none, buffers it in messageLog.
     */
    public final void sendToConnection(Message message) {
        if (!this.visitor) {
            return;
        }

        if (this.connection instanceof FilteredSession) {
            this.connection.send(message);
        } else {
            this.messageLog.add(message);
        }

    }

    /**
     * Returns null when nothing is buffered, and a single message as is. Two or more are wrapped
     * as clones in one "MultiMsg"; for example, three buffered messages give one MultiMsg with
     * three children.
     */
    public final Message flushMessages() {
        Message[] messages;
        int count;
        if ((count = (messages
                = (Message[]) this.messageLog.toArray(new Message[0])).length) == 0) {
            return null;
        } else {
            Message result;
            if (count == 1) {
                result = messages[0];
            } else {
                Message multiMessage = new Message("MultiMsg");

                for (int i = 0; i < count; ++i) {
                    multiMessage.addChild(messages[i].clone());
                }

                result = multiMessage;
            }

            this.messageLog.clear();
            return result;
        }
    }

    public final void removeRecentName(String recentName) {
        this.recentNames.remove(recentName.toLowerCase());
    }

    public final boolean hasRecentName(String recentName) {
        return this.recentNames.contains(recentName.toLowerCase());
    }

    /**
     * Must run before getEncoderValue or encodeField, which use cipher without a null check.
     */
    public final void initEncoder() {
        this.cipher = new FullReport();
        this.cipher.init();
    }

    public final String getEncoderValue() {
        return this.cipher.getPublicKey();
    }

    public final String encodeField(String value) {
        return this.cipher.decrypt(value);
    }

    /**
     * Uses the key from setEncodingKey. On any exception the input is returned unchanged, so a
     * failed decode is indistinguishable from plain text.
     */
    public final String decodeUrl(String text) {
        String result = text;

        try {
            result = FullReport.decryptText(text, this.encodingKey);
        } catch (Exception e) {
        }

        return result;
    }

    /**
     * Same fallback as decodeUrl: the text comes back unchanged if encoding throws.
     */
    public final String encodeUrl(String text) {
        String result = text;

        try {
            result = FullReport.encryptText(text, this.encodingKey);
        } catch (Exception e) {
        }

        return result;
    }

    public final void setEncodingKey(String encodingKey) {
        this.encodingKey = encodingKey;
    }

    /**
     * Swallows every exception, including the one raised when no connection is set.
     */
    public final void sendSafe(Message message) {
        try {
            this.connection.send(message);
        } catch (Exception e) {
            return;
        }
    }

    public final void setUserId(String userId) {
        this.userId = userId;
    }

    public final void markAvailable(boolean b) {
        this.available = true;
    }

    public final ClientSession getConnection() {
        return this.connection;
    }

    public final void setConnection(ClientSession connection) {
        this.connection = connection;
    }

    public final Object getAttachment() {
        return this.attachment;
    }

    public final ChatStats getStats() {
        return this.stats;
    }

    public final void setStats(ChatStats s) {
        this.stats = s;
    }

    public final void incrementStaffCounter() {
        this.staffCounter.incrementAndGet();
    }

    public final void incrementReplyCounter() {
        this.replyCount.incrementAndGet();
    }

    /**
     * Ends the session in one of three mutually exclusive ways, checked in order: admin,
     * then staff, then visitor. Whatever the branch, the trailing cleanup below runs on every
     * call, even when the client was never connected.
     */
    public final void finishSession() {
        if (this.connected) {
            this.group.getFilter();
            long currentTime = System.currentTimeMillis();
            if (this.admin) {
                if (this.stats != null) {
                    this.stats.setLastIp(this.ip);
                    this.stats.setLatency(this.creationTime);
                    this.group.removeSession(this.attachment);
                    this.group.getDatabase().onStatusChange(this.stats.getId(), this.stats.getLatency(),
                            this.stats.getLastIp());
                    this.group.getDatabase().onChatSession(this.group.getGroupId(), this.userId, this.creationTime,
                            currentTime, this.ip);
                }
            } else if (this.isStaff()) {
                this.watchingRooms.clear();
                this.stats.setLastIp(this.ip);
                this.stats.setLatency(this.creationTime);
                this.stats.setPageCount(this.staffCounter.get());
                this.stats.setReplyCount(this.replyCount.get());
                // The online time is the whole session length. For example, a client created at
                // 1000 ms and finished at 61000 ms adds 60000.
                this.stats.addOtherTotal(currentTime - this.creationTime);
                this.stats.setTotalWait(this.totalWait.get());
                String entries = this.stats.getEntries();
                String requests = this.stats.getSavedEntries();
                this.waitCounter.set(currentTime - this.creationTime);
                // Entries and requests are comma-separated room ids, merged into a set so a room
                // named in both lists is handled once. For example, "1,2" and "2,3" give {1,2,3}.
                // An empty list splits to a single empty id.
                String[] parts = entries.split(",");
                HashSet roomIds = new HashSet();

                for (int i = 0; i < parts.length; ++i) {
                    roomIds.add(parts[i]);
                }

                parts = requests.split(",");
                for (int i = 0; i < parts.length; ++i) {
                    roomIds.add(parts[i]);
                }

                for (Iterator iterator
                        = roomIds.iterator(); iterator.hasNext(); ) {
                    Room staffRoom;
                    if ((staffRoom = this.group.findRoom((String) iterator.next())) != null) {
                        staffRoom.removeStaff(this.attachment);
                    }
                }

                // The session leaves the group only after it has been removed from every staff
                // room it appeared in.
                this.group.removeOnlineStaff(this.attachment);
                this.group.getDatabase().onLongEvent(this.stats.getId(), this.stats.getTotalChats(),
                        this.stats.getRequests(), this.stats.getLatency(),
                        this.stats.getLastIp(), this.stats.getPageCount(),
                        this.stats.getReplyCount(), this.stats.getResponseTotal(),
                        this.stats.getReportCount(), this.stats.getOtherTotal(),
                        this.stats.getTotalWait());
                this.group.getDatabase().onQueueEvent(this.group.getGroupId(), this.userId, this.creationTime,
                        currentTime, this.ip, this.staffCounter.get(), this.replyCount.get(),
                        this.totalWait.get());
                this.group.getDatabase()
                        .onBulkEvent(this.group.getGroupId(), this.stats.getName(), this.sentCount.get(),
                        this.missedCount.get(), this.staffCounter.get(), this.replyCount.get(),
                        this.responseTotal.get(), this.responseTimes.get(), this.waitCounter.get(),
                        this.totalWait.get());
                this.group.getDatabase().onPositionEvent(this.userId, this.group.getGroupId(), 0);
                this.stats.clearItems();
                // Each batch is stamped with the current time and handed to the callback event.
                // The batches map itself is not emptied here.
                Iterator batchIterator = this.batches.values().iterator();

                while (batchIterator.hasNext()) {
                    MessageBatch batch;
                    (batch = (MessageBatch) batchIterator.next()).setEndTime(System.currentTimeMillis());
                    this.group.getDatabase().onCallbackB(batch);
                }

                this.group.broadcastToOnline(this.group.buildStaffListXml(null, true));
            } else if (this.visitor) {
                // The "WQC" entry, carrying the creation time, is added only when the client has a
                // room but no staff client.
                if (this.room != null && this.staffClient == null) {
                    Message message = new Message("WQC");
                    message.addAttribute("lt", String.valueOf(this.creationTime));
                    this.room.broadcastToNonStaff(message);
                }

                this.visitorInfo.setEndTime(currentTime);
                // Runs only when the visitor was picked up. The visitor's response counts and
                // times are then added to the staff client's stats and counters, so staffClient
                // and its stats must be non-null here.
                if (this.visitorInfo != null && this.visitorInfo.getPickUpTime() > 0L) {
                    this.staffClient.stats.addReportCount(this.visitorInfo.getStaffResponseTimes());
                    this.staffClient.stats.addResponseTotal(this.visitorInfo.getStaffResponseTotalUsedTime());
                    this.staffClient.responseTimes.addAndGet(this.visitorInfo.getStaffResponseTimes());
                    this.staffClient.responseTotal.addAndGet(this.visitorInfo.getStaffResponseTotalUsedTime());
                }

                this.flushPendingVisitorInfo();
                this.group.removeVisitor(this.attachment);
                this.batchList.clear();
                StaffSession staffSession;
                // Any member of staff session 0 whose message (the visitor it follows) equals this
                // userId has its message cleared. The rebuilt entry, tagged with "c", is sent only
                // if that session has a connection.
                if ((staffSession = AppConfig.findStaffByType(0)) != null) {
                    TranscriptBucket[] members = staffSession.getRooms();

                    for (int i = 0; i < members.length; ++i) {
                        String memberName = members[i].getMessage();
                        if (memberName.equals(this.userId)) {
                            members[i].setMessage("");
                            Message message;
                            (message = staffSession.buildMessage(members[i])).addAttribute("c", this.userId);
                            if (staffSession.getConnection() != null) {
                                staffSession.getConnection().send(message);
                            }
                        }
                    }
                }

                // Transcript type. With a staff client whose id is non-empty, it is 2 if
                // staffCount is non-zero, else 3. Without one, it is 1 when the fixed count is 0.
                // Otherwise it is 3 when staffCount is 0, else -1.
                int type = -1;
                if (this.staffClient != null && this.staffClient.userId.length() != 0) {
                    type = this.staffCount != 0 ? 2 : 3;
                } else if (this.group.getFixedCount() == 0) {
                    type = 1;
                } else {
                    type = this.staffCount == 0 ? 3 : -1;
                }

                ChatClient[] sessions;
                // For type 3, one transcript event is raised per group session, using that
                // session's id and room names. Any other type raises one event with the assigned
                // staff, or with empty fields when there is none. With no sessions, one event is
                // raised with an empty staff id.
                if ((sessions = this.group.getSessions()).length > 0) {
                    if (type == 3) {
                        for (int i = 0; i < sessions.length; ++i) {
                            this.group.getDatabase().onFullRecord(this.group.getGroupId(),
                                    this.visitorInfo.getId(), this.creationTime, currentTime, this.userId,
                                    this.nickname, sessions[i].userId, this.ip, this.country, 3,
                                    sessions[i].getParticipantNames(), this.refUrl, this.keyword,
                                    this.searchEngine, this.osName);
                        }
                    } else {
                        ChatEventAdapter events = this.group.getDatabase();
                        String staffId = "";
                        String staffRooms = "";
                        if (this.staffClient != null) {
                            staffId = this.staffClient.userId;
                            staffRooms = this.staffClient.getParticipantNames();
                        }

                        events.onFullRecord(this.group.getGroupId(), this.visitorInfo.getId(),
                                this.creationTime, currentTime, this.userId, this.nickname, staffId, this.ip,
                                this.country, type, staffRooms, this.refUrl, this.keyword, this.searchEngine,
                                this.osName);
                    }
                } else {
                    this.group.getDatabase().onFullRecord(this.group.getGroupId(), this.visitorInfo.getId(),
                            this.creationTime, currentTime, this.userId, this.nickname, "", this.ip, this.country,
                            type, "", this.refUrl, this.keyword, this.searchEngine, this.osName);
                }

                // The room is captured before the group records the session end, then left with
                // the flag false.
                Room currentRoom = this.room;
                this.group.removeTranscript(this.ip);
                if (currentRoom != null) {
                    currentRoom.leave(this.attachment, false);
                }

                String content = "";
                // Mail goes to the visitor only when an email is set and at least one transcript
                // exists. The subject reads staffClient.userId, so a staff client must be set. For
                // example, staff "s1" and user "v1" give "Message Logs between s1 and you(v1)".
                if (this.visitorEmail.length() > 0 && this.visitorInfo.getTranscriptNum() > 0) {
                    String subject;
                    if (this.userId.equals("")) {
                        subject = "Message Logs between " + this.staffClient.userId + " and you";
                    } else {
                        subject = "Message Logs between " + this.staffClient.userId + " and you(" + this.userId
                                + ")";
                    }

                    content = this.visitorInfo.getHtmlTranscriptContent(this.group.getAdminTemplate());
                    String recipient = this.visitorEmail;
                    String sender = this.group.getAdminEmail();
                    this.group.getFilter();
                    EmailMessage email
                            = new EmailMessage(recipient, subject, content, sender,
                                    "text/html;charset=UTF-8", new Date(System.currentTimeMillis()),
                                    null);
                    AppConfig.mailDispatcher.enqueue(email);
                }

                if (this.group.getReportPath() != null && this.group.getReportPath().length() != 0) {
                    if (this.visitorInfo.getTranscriptNum() > 0) {
                        // Reuses the HTML already built for the visitor mail, so the transcript is
                        // rendered at most once.
                        if (content.length() == 0) {
                            content = this.visitorInfo.getHtmlTranscriptContent(this.group.getAdminTemplate());
                        }

                        String recipient = this.group.getReportPath();
                        String subject = "Message Logs between " + this.staffClient.userId + "(operator) and "
                                + this.userId;
                        String sender = this.group.getAdminEmail();
                        this.group.getFilter();
                        EmailMessage email
                                = new EmailMessage(recipient, subject, content, sender,
                                        "text/html;charset=UTF-8",
                                        new Date(System.currentTimeMillis()), null);
                        AppConfig.mailDispatcher.enqueue(email);
                    }
                }
            }

            // Cleared only on the connected path; isNewVisitor depends on this flag.
            this.connected = false;
        }

        // This cleanup repeats on every call. resetVisitorInfo swaps in a fresh object, so
        // getVisitorInfo no longer returns the one just ended.
        this.group.roster.logEvent(this, 7);
        this.batchList.clear();
        this.transcripts.clear();
        this.resetVisitorInfo();
    }

    public final void addTranscript(Transcript transcript) {
        this.transcripts.add(transcript);
    }

    /**
     * Matches ids case-insensitively and returns the first hit. Null entries are skipped, and a
     * null id finds nothing.
     */
    public final Transcript findTranscript(String id) {
        Transcript[] transcripts;
        transcripts = (Transcript[]) this.transcripts.toArray(new Transcript[0]);
        Transcript found = null;

        for (int idx = 0; idx < transcripts.length; ++idx) {
            if (transcripts[idx] != null && transcripts[idx].getId().equalsIgnoreCase(id)) {
                found = transcripts[idx];
                break;
            }
        }

        return found;
    }

    public final ChatVisitorInfo getVisitorInfo() {
        return this.visitorInfo;
    }

    public final void resetVisitorInfo() {
        this.visitorInfo = new ChatVisitorInfo(this);
    }

    /**
     * The visitor info is reported only once the visitor was picked up, meaning pickUpTime is
     * greater than zero.
     */
    public final void flushPendingVisitorInfo() {
        if (this.visitorInfo != null && this.visitorInfo.getPickUpTime() > 0L) {
            this.group.getDatabase().onTranscript(this.visitorInfo);
        }

    }

    /**
     * Closes the current chat segment the way finishSession does for a picked-up visitor: its
     * staff response counts and times are added to the staff client's stats and counters.
     */
    public final void closeSession() {
        if (this.visitorInfo != null && this.visitorInfo.getPickUpTime() > 0L) {
            this.staffClient.stats.addReportCount(this.visitorInfo.getStaffResponseTimes());
            this.staffClient.stats.addResponseTotal(this.visitorInfo.getStaffResponseTotalUsedTime());
            this.staffClient.responseTimes.addAndGet(this.visitorInfo.getStaffResponseTimes());
            this.staffClient.responseTotal.addAndGet(this.visitorInfo.getStaffResponseTotalUsedTime());
        }
    }

    public final String getBrowser() {
        return this.browser;
    }

    public final void setBrowser(String browser) {
        this.browser = browser;
    }

    public final String getResolution() {
        return this.resolution;
    }

    public final void setResolution(String resolution) {
        this.resolution = resolution;
    }

    public final String getQuestion() {
        return this.question;
    }

    public final void setQuestion(String question) {
        this.question = question;
    }

    public final void setVisitorEmail(String visitorEmail) {
        this.visitorEmail = visitorEmail;
    }

    public final ArrayList getPages() {
        return this.replies;
    }

    public final String getTimezone() {
        return this.timezone;
    }

    public final void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public final String getLanguage() {
        return this.language;
    }

    public final void setLanguage(String language) {
        this.language = language;
    }

    public final void addVisitorInfo(ChatVisitorInfo chatVisitorInfo) {
        this.batchList.add(chatVisitorInfo);
    }

    /**
     * Emits one "ts" child per transcript content entry, in list order. An empty batch list gives
     * an empty "mh" message. Entries added through addVisitorInfo are read back as Transcript.
     */
    public final Message buildTranscriptMessage() {
        Message message = new Message("mh");
        Iterator transcriptIterator = this.batchList.iterator();

        while (transcriptIterator.hasNext()) {
            Transcript transcript;
            Iterator contentIterator = (transcript = (Transcript) transcriptIterator.next())
                    .getTranscriptContentList().iterator();

            while (contentIterator.hasNext()) {
                Message entry = new Message("ts");
                TranscriptContent content;
                entry.addAttribute("f", (content = (TranscriptContent) contentIterator.next()).getFrom());
                entry.addAttribute("to", content.getTo());
                entry.addAttribute("d", content.getDate());
                entry.addAttribute("t", content.getTime());
                entry.addAttribute("m", content.getMessage());
                message.addChild(entry);
            }
        }

        return message;
    }

    public final AbstractSessionHolder buildReport(ArrayList clientList, long time, long maxTime) {
        ReportBuilder2 reportBuilder = new ReportBuilder2(this.group, clientList, time, maxTime);

        return reportBuilder;
    }

    public final AbstractSessionHolder buildReport(long time, long maxTime) {
        ClientCountReport report = new ClientCountReport(this.group, time, maxTime);

        return report;
    }

    public final AbstractSessionHolder buildUsageReport(long time, long maxTime) {
        UsageReportBuilder reportBuilder = new UsageReportBuilder(this.group, time, maxTime);

        return reportBuilder;
    }

    public final AbstractSessionHolder buildStaffReport(long time, long maxTime) {
        ReportSummaryByGroup reportSummaryByGroup = new ReportSummaryByGroup(this.group, time, maxTime);

        return reportSummaryByGroup;
    }

    public final AbstractSessionHolder buildCountReport(long time, long maxTime) {
        CountReport countReport = new CountReport(this.group, time, maxTime);

        return countReport;
    }

    public final AbstractSessionHolder buildTypeReport(long time, long maxTime) {
        ReportSummaryByType reportSummaryByType = new ReportSummaryByType(this.group, time, maxTime);

        return reportSummaryByType;
    }

    public final AbstractSessionHolder buildRangeReport(int getSessionIndex, int getSessionLength) {
        ReportGenerator reportGenerator = new ReportGenerator(this.group,
                getSessionIndex, getSessionLength);

        return reportGenerator;
    }

    public final AbstractSessionHolder buildVisitReport(long time, long maxTime) {
        ReportBuilder reportBuilder = new ReportBuilder(this.group, time, maxTime);

        return reportBuilder;
    }

    public final AbstractSessionHolder buildCountTask(long time, long maxTime) {
        CountReportTask countReportTask = new CountReportTask(this.group, time, maxTime);

        return countReportTask;
    }

    public final AbstractSessionHolder buildTaskReport(long time, long maxTime, String id, long l) {
        ReportTask reportTask = new ReportTask(this.group, time, maxTime, id, l);

        return reportTask;
    }

    public final AbstractSessionHolder buildDetailedReport(String nonEscapedUser, int idCount,
                                                           int level, long time, long maxTime, boolean extend, long expiry) {
        DetailedReport detailedReport = new DetailedReport(this.group, nonEscapedUser, idCount,
                level, time, maxTime, extend, expiry);

        return detailedReport;
    }

    public final long getTotalWaitValue() {
        return this.totalWait.get();
    }

    public final void setTotalWaitValue(long currentWait) {
        this.totalWait.set(currentWait);
    }

    public final int addSentCount(int c) {
        return this.sentCount.addAndGet(c);
    }

    public final int incrementMissedCount() {
        return this.missedCount.incrementAndGet();
    }

    /**
     * Duplicate names are ignored, so each room appears once.
     */
    public final void addWatchingRoom(String roomName) {
        if (!this.watchingRooms.contains(roomName)) {
            this.watchingRooms.add(roomName);
        }

    }

    public final void removeWatchingRoom(String roomName) {
        if (this.watchingRooms.contains(roomName)) {
            this.watchingRooms.remove(roomName);
        }

    }

    /**
     * Skips the entry equal to watchingHash. Each other entry is resolved first as an alias, then
     * as a name, and the message is sent only to live connections.
     */
    public final void notifyWatchingRooms(String watchingHash, Message message) {
        Iterator iterator = this.watchingRooms.iterator();

        while (iterator.hasNext()) {
            String hash = (String) iterator.next();
            if (!hash.equals(watchingHash)) {
                ChatClient user;
                if ((user = this.group.findVisitorByAlias(hash)) == null) {
                    user = this.group.findVisitorByName(hash);
                }

                if (user != null && user.connection != null && user.connection.isConnected()) {
                    user.connection.send(message);
                }
            }
        }

    }

    public final int getWatchingRoomCount() {
        return this.watchingRooms.size();
    }

    public final String getUuid() {
        return this.uuid;
    }

    public final void setUuid(String uuid) {
        // Appends a quote and the current millis. For example, "abc" at 12345 becomes "abc'12345",
        // so the same input set at different times yields different values.
        this.uuid = uuid + "'" + System.currentTimeMillis();
    }

    public final String getUid() {
        return this.uid;
    }

    public final void setUid(String uid) {
        this.uid = uid;
    }

    public final String getSidText() {
        return this.sidText;
    }

    public final void setSidText(String sidText) {
        this.sidText = sidText;
    }

    public final int getResponseCount() {
        return this.responseCount;
    }

    public final void setResponseCount(int c) {
        this.responseCount = c;
    }

    public final void setOsName(String osName) {
        this.osName = osName;
    }

    public final void setCreationTime(long creationTime) {
        this.creationTime = creationTime;
    }

    public final void setRating(float rating) {
        this.rating = rating;
    }

    public final float getRating() {
        return this.rating;
    }

    public final String getBrowserName() {
        return this.browserName;
    }

    public final void setBrowserName(String browserName) {
        this.browserName = browserName;
    }

    public final void addTag(String t) {
        this.tags.add(t);
    }

    public final boolean hasTag(String tag) {
        return this.tags.contains(tag);
    }

    public final void setBrowserKey(String s) {
        this.browserKey = s;
    }

    public final Iterator batchIterator() {
        return this.batches.values().iterator();
    }

    public final MessageBatch removeBatch(String callbackId) {
        return (MessageBatch) this.batches.remove(callbackId);
    }

    public final MessageBatch getBatch(String callbackId) {
        return (MessageBatch) this.batches.get(callbackId);
    }

    public final void putBatch(String callbackId, MessageBatch batch) {
        this.batches.put(callbackId, batch);
    }

    /**
     * Returns an empty string unless the client is staff, in which case stats must be set. The
     * names of the requested rooms that exist are joined with ",". For example, requests "1,9"
     * with no room 9 give only room 1's name.
     */
    private String getParticipantNames() {
        String rooms = "";
        if (this.isStaff()) {
            String[] roomIds = this.stats.getSavedEntries().split(",");

            for (int i = 0; i < roomIds.length; ++i) {
                Room room;
                if ((room = this.group.findRoom(roomIds[i])) != null) {
                    if (rooms.length() == 0) {
                        rooms = room.getName();
                    } else {
                        rooms += "," + room.getName();
                    }
                }
            }

        }

        return rooms;
    }

    public final void setFlagged(boolean f) {
        this.flagged = f;
    }

    public final void setLevel(int i) {
        this.level = 0;
    }

    public final int getLevel() {
        return this.level;
    }

    public final String getSearchEngine() {
        return this.searchEngine;
    }

    public final void setSearchEngine(String searchEngine) {
        this.searchEngine = searchEngine;
    }

    public final String getKeyword() {
        return this.keyword;
    }

    public final void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public final String getRefUrl() {
        return this.refUrl;
    }

    public final void setRefUrl(String refUrl) {
        this.refUrl = refUrl;
    }
}
