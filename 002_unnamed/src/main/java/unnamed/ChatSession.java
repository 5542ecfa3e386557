package unnamed;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One department-contact (dc) session: the page widget of a visitor who has not started a chat.
 * It is kept apart from ChatClient, in its own process-wide static registry keyed by the object
 * its connection is attached to, and in the group's HandlerRegistry of its widget (unid).
 */
public final class ChatSession {
	/**
	 * Shared by all threads through register, lookup and disconnect.
	 */
	private static ConcurrentHashMap sessions = new ConcurrentHashMap();

	private Object owner;
	private String sessionId;
	private ChatService group;
	private ClientSession request = null;
	private String unid = "";
	private String language = "";
	private String referrer = "";
	private String country = "";
	private String ip = "";
	private String title = "";
	private String visitorName = "";
	private int status = 0;
	private boolean ready = false;
	/**
	 * Set at creation and by every ping (touch); MonitorThread kills the session when it gets too
	 * old.
	 */
	private long createdAt;
	/**
	 * Buffers messages for a session polling over short connections until drain takes them.
	 */
	private List pending = Collections.synchronizedList(new LinkedList());

	public ChatSession(Object owner, String sessionId, ChatService group) {
		this.owner = owner;
		this.sessionId = sessionId;
		this.group = group;
		this.createdAt = System.currentTimeMillis();
	}

	/**
	 * Replaces any session already stored under the same key.
	 */
	public static void register(Object key, ChatSession session) {
		sessions.put(key, session);
	}

	/**
	 * Returns null when no session is stored under the key (or the key is null).
	 */
	public static ChatSession lookup(Object key) {
		if (key == null)
			return null;
		return (ChatSession) sessions.get(key);
	}

	public static ChatSession findBySessionId(String sessionId) {
		ChatSession[] all = getAll();
		for (int i = 0; i < all.length; i++) {
			if (all[i].sessionId.equals(sessionId))
				return all[i];
		}
		return null;
	}

	/**
	 * Returns a snapshot; later register or disconnect calls do not change the returned array.
	 */
	public static ChatSession[] getAll() {
		return (ChatSession[]) sessions.values().toArray(new ChatSession[0]);
	}

	public static int count() {
		return sessions.size();
	}

	/**
	 * The key the session is registered under (the connection's attachment).
	 */
	public final Object getOwner() {
		return owner;
	}

	public final String getVisitorId() {
		return String.valueOf(owner);
	}

	public final String getSessionId() {
		return sessionId;
	}

	/**
	 * The group this session belongs to.
	 */
	public final ChatService getRoom() {
		return group;
	}

	public final ClientSession getRequest() {
		return request;
	}

	public final void setRequest(ClientSession request) {
		this.request = request;
	}

	public final String getUnid() {
		return unid;
	}

	public final void setUnid(String unid) {
		this.unid = unid;
	}

	public final void setLanguage(String language) {
		this.language = language;
	}

	public final void setReferrer(String referrer) {
		this.referrer = referrer;
	}

	public final void setCountry(String country) {
		this.country = country;
	}

	public final String getIp() {
		return ip;
	}

	public final void setIp(String ip) {
		this.ip = ip;
	}

	public final String getTitle() {
		return title;
	}

	public final void setTitle(String title) {
		this.title = title;
	}

	public final void setVisitorName(String visitorName) {
		this.visitorName = visitorName;
	}

	public final void setStatus(int status) {
		this.status = status;
	}

	public final void markReady(boolean ready) {
		this.ready = ready;
	}

	public final boolean isReady() {
		return ready;
	}

	public final void touch() {
		this.createdAt = System.currentTimeMillis();
	}

	public final long getCreatedAt() {
		return createdAt;
	}

	/**
	 * A FilteredSession (a kept-open connection) gets the message at once; otherwise it waits in
	 * the buffer for the next poll.
	 */
	public final void send(Message message) {
		if (request instanceof FilteredSession) {
			request.send(message);
		} else {
			pending.add(message);
		}
	}

	/**
	 * Returns null when nothing is buffered, and a single message as is. Two or more are wrapped
	 * as clones in one "MultiMsg".
	 */
	public final Message drain() {
		Message[] messages = (Message[]) pending.toArray(new Message[0]);
		if (messages.length == 0)
			return null;
		pending.clear();
		if (messages.length == 1)
			return messages[0];
		Message multi = new Message("MultiMsg");
		for (int i = 0; i < messages.length; i++)
			multi.addChild(messages[i].clone());
		return multi;
	}

	/**
	 * Tells the widget whether any staff member of its group is online: "s" is 1 or 0.
	 */
	public final void sendStatus() {
		Message message = new Message("DCStatus");
		message.putAttribute("s", group.hasOnlineStaff() ? "1" : "0");
		send(message);
	}

	public final Message toXml() {
		Message message = new Message("dc");
		message.putAttribute("sid", sessionId);
		message.putAttribute("unid", unid);
		message.putAttribute("rid", title);
		message.putAttribute("n", visitorName);
		message.putAttribute("ip", ip);
		message.putAttribute("c", country);
		message.putAttribute("l", language);
		message.putAttribute("ref", referrer);
		message.putAttribute("s", String.valueOf(status));
		return message;
	}

	/**
	 * Removes the session from the registry and from its widget's HandlerRegistry, and tells the
	 * group's online staff with "DelDC".
	 */
	public final void disconnect() {
		sessions.remove(owner);
		HandlerRegistry registry = group.getWidget(unid);
		if (registry != null)
			registry.unregister(sessionId);
		Message dc = new Message("DelDC");
		dc.putAttribute("sid", sessionId);
		ChatClient[] onlines = group.getOnlineStaffArray();
		for (int i = 0; i < onlines.length; i++) {
			try {
				onlines[i].getConnection().send(dc);
			} catch (Exception e) {
			}
		}
	}
}
