/*
 * Holds the live state of one chat group and serves it to the rest of the server: account maps,
 * online staff, sessions, visitors, rooms, bans, widgets and transcripts, plus per-group settings
 * with getters and setters. A static registry maps lower-cased group names to instances; register
 * adds an entry and destroy removes this group's entry. Changes to the online-staff map drive
 * writeLiveStatusFile, which regenerates a JavaScript status file under a shared lock, and
 * flushPendingActions, which pushes status to ready widget sessions. A ban is recorded in the
 * database first and enters the in-memory maps only when the database returns a positive id.
 * Several builders turn the maps into Message trees for clients.
 */
package unnamed;

import com.alsara.jchat.AppConfig;
import com.alsara.jchat.metadata.Transcript;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;
import org.apache.velocity.Template;
import org.apache.velocity.app.VelocityEngine;
import org.jdom.Document;

public class ChatService
{
	/**
	 * Static, so every group shares it: instances are keyed by lower-cased group name, which makes
	 * lookup, isRegistered and destroy ignore case.
	 */
	private static ConcurrentHashMap registry = new ConcurrentHashMap();
	/**
	 * Settings document that saveDocument writes to disk; it is public and stays null until
	 * something assigns it.
	 */
	public Document document = null;
	private int sequence = 0;
	private boolean enabled = true;
	private int maxMessageLength = 512;
	private int count = 0;
	private String prefix = "";
	private String charset = "UTF-8";
	private String siteKey = "";
	private int timeoutMinutes = 15;
	private String groupName = "";
	/**
	 * Created in the constructor, where configureGroupLog runs before the Logger is fetched;
	 * destroy calls freeGroupLog on it.
	 */
	private LogAppenderConfig loader;
	public ActivityMonitor roster;
	public Logger log = null;
	private String adminEmail = "admin@your-domain.com";
	private PathConfig fallbackSettings = null;
	protected String liveStatusPath = "";
	private String inputEncoding = "utf-8";
	private boolean closed = false;
	private boolean encrypted = false;
	private String statusMessage = "";
	private boolean trackingEnabled = false;
	private boolean keepAlive = false;
	private String customLocale = "";
	private int sessionTimeout = 0x78;
	private int pollInterval = 0x78;
	private int maxQueueSize = 8;
	private int maxIdleTime = 90;
	private int maxReconnects = 0;
	private int maxRetries = 0;
	private boolean dcEnabled = false;
	private boolean open = true;
	private boolean clientVideoInvitation = false;
	private int recordsPerPage = 0;
	/**
	 * Supplies numeric suffixes for generateUniqueName. It is never reset, so suffixes keep
	 * growing across calls and across different base names.
	 */
	private AtomicLong idCounter = new AtomicLong(0L);
	private ProxoolConnector sessionManager;
	private ChatEventAdapter database;
	private int groupId;
	private TimeZoneFormatter filter;
	/**
	 * Monitor for writeLiveStatusFile, so two writers never interleave output to the same file; it
	 * is final so every caller synchronizes on the same object.
	 */
	private final Byte lock = new Byte((byte) 0);
	private Template adminTemplate;
	private Template expiredTemplate;
	private final Object listenerLock = new Object();
	private long lastActivity = 0L;
	private long lastUpdate = 0L;
	/**
	 * Slot table keyed by autoboxed int; putSlot, getSlot and removeSlot all box to Integer, so
	 * their keys compare equal.
	 */
	private Hashtable sessionsByIndex = new Hashtable();
	private String forgetPasswordUrl = "";
	private boolean defaultGuestLogin = false;
	private String accessKey = "";
	private int state = 1;
	private long createdAt = 0L;
	private FileTransferSettings settings = new FileTransferSettings();
	private LimitedText banConfig = new LimitedText();
	private CopyOnWriteArrayList listeners = new CopyOnWriteArrayList();
	/**
	 * Keyed by upper-cased nick, so isBannedUser and unban ignore case; values are the ChatRecord
	 * entries that banVisitor builds.
	 */
	private ConcurrentHashMap bannedUsers = new ConcurrentHashMap();
	/**
	 * admins and staffMembers are both keyed by upper-cased account name, which makes every
	 * account lookup below case-insensitive.
	 */
	private ConcurrentHashMap admins = new ConcurrentHashMap();
	private ConcurrentHashMap staffMembers = new ConcurrentHashMap();
	/**
	 * sessions and onlineStaff use whatever key object the caller passes; lookups by user id do
	 * not use the key and scan the values instead.
	 */
	private ConcurrentHashMap sessions = new ConcurrentHashMap();
	private ConcurrentHashMap onlineStaff = new ConcurrentHashMap();
	/**
	 * visitors is filled by putVisitor with a caller key, visitorList by addVisitor with the
	 * visitor's attachment. removeVisitor drops the same key from both and hasVisitor looks up
	 * visitors by attachment, so the two maps stay in step only when callers key visitors by
	 * attachment.
	 */
	private ConcurrentHashMap visitors = new ConcurrentHashMap();
	private ConcurrentHashMap rooms = new ConcurrentHashMap();
	/**
	 * Values are Long millisecond timestamps; purgeExpiredBlocks removes entries once they are
	 * timeoutMinutes old. isHostBanned and hasBlockedHost consult the IP map.
	 */
	private ConcurrentHashMap blockTimesByName = new ConcurrentHashMap();
	private ConcurrentHashMap blockTimesByIp = new ConcurrentHashMap();
	private ConcurrentHashMap visitorList = new ConcurrentHashMap();
	private ConcurrentHashMap folders = new ConcurrentHashMap();
	/**
	 * Keyed by the textual host address from InetAddress.getHostAddress, as banHost stores it.
	 */
	private ConcurrentHashMap bannedIps = new ConcurrentHashMap();
	/**
	 * Keyed by lower-cased widget name, so getWidget, putWidget and removeWidget ignore case.
	 */
	private ConcurrentHashMap widgets = new ConcurrentHashMap();
	/**
	 * Each value is a Vector of Transcript objects that findTranscriptPlain searches.
	 */
	private ConcurrentHashMap transcripts = new ConcurrentHashMap();
	private LanguageFileHandler notifier;
	private ServerConfigUpdater reportGenerator;
	private String xmlPath = "";

	public ChatService(String groupName)
	{
		// The group log is configured and the logger and roster are set up before the templates
		// load, and the two helpers at the end receive this instance while it is still being
		// constructed.
		this.groupName = groupName;
		this.loader = new LogAppenderConfig(this);
		this.loader.configureGroupLog();
		this.log = Logger.getLogger(this.groupName + "Group");
		this.roster = new ActivityMonitor(this);
		// each template comes from the group's own path if present there, else from etc
		String path = "etc" + AppConfig.fileSeparator + "groups" + AppConfig.fileSeparator + this.groupName;
		String fileName = "admin_transcript.vm";
		// Example for group "sales": etc/groups/sales/admin_transcript.vm is used when it exists,
		// otherwise the file of the same name directly under etc.
		if (!new File(path + AppConfig.fileSeparator + fileName).exists())
			path = "etc";
		loadTemplate(path, fileName, "utf-8");
		path = "etc" + AppConfig.fileSeparator + "groups" + AppConfig.fileSeparator + this.groupName;
		fileName = "staff_transcript.vm";
		if (!new File(path + AppConfig.fileSeparator + fileName).exists())
			path = "etc";
		loadTemplate(path, fileName, "utf-8");
		path = "etc" + AppConfig.fileSeparator + "groups" + AppConfig.fileSeparator + this.groupName;
		fileName = "visitor_transcript.vm";
		if (!new File(path + AppConfig.fileSeparator + fileName).exists())
			path = "etc";
		// The template from visitor_transcript.vm is the one kept in adminTemplate and returned by
		// getAdminTemplate.
		this.adminTemplate = loadTemplate(path, fileName, "utf-8");
		path = "etc" + AppConfig.fileSeparator + "host_expired.vm";
		// expiredTemplate stays null when etc/host_expired.vm is absent, so callers of
		// getExpiredTemplate must handle null.
		if (new File(path).exists())
			this.expiredTemplate = loadTemplate("etc", "host_expired.vm", "utf-8");
		this.notifier = new LanguageFileHandler(this);
		this.reportGenerator = new ServerConfigUpdater(this);
	}

	private static Template loadTemplate(String folder, String fileName,
			String encoding)
	{
		// Each call builds a fresh VelocityEngine whose file loader is rooted at folder. Any
		// failure, such as a missing file or a parse error, returns null instead of throwing.
		VelocityEngine localVelocityEngine = null;
		Template template;
		try
		{
			localVelocityEngine = new VelocityEngine();
			localVelocityEngine.setProperty("file.resource.loader.path", folder);
			localVelocityEngine.setProperty("ISO-8859-1", encoding);
			localVelocityEngine.setProperty("output.encoding", encoding);
			localVelocityEngine.setProperty("input.encoding", encoding);
			localVelocityEngine.init();
			template = localVelocityEngine.getTemplate(fileName);
		}
		catch (Exception localException)
		{
			template = null;
		}
		return template;
	}

	public final void addFolder(ItemRegistry folder)
	{
		// The key is the decimal id as a string, so getFolder and removeFolder need that same
		// form; id 12 is stored under "12".
		this.folders.put(String.valueOf(folder.getId()), folder);
	}

	public final ItemRegistry getFolder(String id)
	{
		ItemRegistry folder = (ItemRegistry) this.folders.get(id);
		return folder;
	}

	public final ItemRegistry[] getFolders()
	{
		// Returns a snapshot array in the map's iteration order, not sorted by id.
		return (ItemRegistry[]) this.folders.values().toArray(new ItemRegistry[0]);
	}

	public final ItemRegistry removeFolder(String id)
	{
		ItemRegistry folder = (ItemRegistry) this.folders.remove(id);
		return folder;
	}

	public final Message toFolderXml()
	{
		// Builds predefined-message, then one folder element per folder with id and label, then
		// one message element per item carrying the item number as id and its label as text.
		Message reply = new Message("predefined-message");
		ItemRegistry[] folders = getFolders();
		for (int i = 0; i < folders.length; i++)
		{
			Message folderXml;
			(folderXml = new Message("folder")).putAttribute("id",
					"" + folders[i].getId());
			folderXml.putAttribute("label", folders[i].getName());
			NamedValue[] messages = folders[i].getItems();
			for (int j = 0; j < messages.length; j++)
			{
				Message messageXml;
				(messageXml = new Message("message")).putAttribute("id",
						"" + messages[j].getNumber());
				messageXml.setValue(messages[j].getLabel());
				folderXml.addChild(messageXml);
			}
			reply.addChild(folderXml);
		}
		return reply;
	}

	public final int getRecordsPerPage()
	{
		return this.recordsPerPage;
	}

	public final void setRecordsPerPage(int recordsPerPage)
	{
		this.recordsPerPage = recordsPerPage;
	}

	public final void setSiteKey(String siteKey)
	{
		this.siteKey = siteKey;
	}

	public final String getSiteKey()
	{
		return this.siteKey;
	}

	public final void setTimeoutMinutes(int paramInt)
	{
		this.timeoutMinutes = paramInt;
	}

	public final int getTimeoutMinutes()
	{
		return this.timeoutMinutes;
	}

	public final void setEnabled(boolean paramBoolean)
	{
		this.enabled = paramBoolean;
	}

	public final void setMaxMessageLength(int maxMessageLength)
	{
		this.maxMessageLength = maxMessageLength;
	}

	public final void setPrefix(String paramString)
	{
		this.prefix = paramString;
	}

	public final void setCount(int paramInt)
	{
		this.count = paramInt;
	}

	/**
	 * Returns 0 whatever count holds.
	 */
	public final int getFixedCount()
	{
		return 0;
	}

	public final boolean isEnabled()
	{
		return this.enabled;
	}

	public final int getMaxMessageLength()
	{
		return this.maxMessageLength;
	}

	public final String getPrefix()
	{
		return this.prefix;
	}

	public final int getCount()
	{
		return this.count;
	}

	/**
	 * Admins are keyed by upper-cased name, so "Bob" and "BOB" are the same admin. A duplicate is
	 * not replaced: a warning goes to the log and to stdout instead.
	 */
	public final void addAdmin(ChatStats account)
	{
		String name = account.getName();
		if (!this.admins.containsKey(name.toUpperCase()))
			this.admins.put(name.toUpperCase(), account);
		else
		{
			String warning = "Group " + this.groupName + " add admin user failed : " + name
					+ " is already admin user";
			System.out.println(warning);
			this.log.warn(warning);
		}
	}

	public final void removeAdmin(String paramString)
	{
		// The name is upper-cased first, so any spelling case removes the admin; a null name
		// throws.
		this.admins.remove(paramString.toUpperCase());
	}

	public final void addStaff(ChatStats account)
	{
		String name = account.getName();
		// Unlike addAdmin, this replaces an existing staff member with the same upper-cased name
		// without a warning.
		this.staffMembers.put(name.toUpperCase(), account);
	}

	public final void removeStaff(String paramString)
	{
		this.staffMembers.remove(paramString.toUpperCase());
	}

	public final int getOnlineCount()
	{
		// Counts online staff connections, not staff accounts.
		return this.onlineStaff.size();
	}

	public final ChatStats getAdmin(String name)
	{
		// Case-insensitive lookup; null when no admin has that name.
		ChatStats account = (ChatStats) this.admins.get(name.toUpperCase());
		return account;
	}

	public final ChatStats getStaff(String name)
	{
		// Case-insensitive lookup; null when no staff account has that name.
		ChatStats account = (ChatStats) this.staffMembers.get(name.toUpperCase());
		return account;
	}

	public final ChatClient removeSession(Object paramObject)
	{
		// Returns null when nothing was stored under that key.
		ChatClient client = (ChatClient) this.sessions.remove(paramObject);
		return client;
	}

	public final void putSession(Object paramObject, ChatClient client)
	{
		this.sessions.put(paramObject, client);
	}

	public final void addOnlineStaff(Object paramObject, ChatClient staff)
	{
		// The status file is rewritten with s=1 only while closed is set.
		this.onlineStaff.put(paramObject, staff);
		if (this.closed)
			writeLiveStatusFile(true);
		// Fires whenever the map holds exactly one entry after the put, which includes re-putting
		// the only key; widget sessions then get a status push.
		if (this.onlineStaff.size() == 1)
			flushPendingActions();
	}

	public final boolean hasOnlineStaff()
	{
		if (this.onlineStaff.isEmpty())
			return false;
		return true;
	}

	public final ChatClient removeOnlineStaff(Object paramObject)
	{
		ChatClient staff;
		// Removing an unknown key still runs the status-file and flush steps below.
		if ((staff = (ChatClient) this.onlineStaff.remove(paramObject)) != null)
			this.log.info("group " + this.groupName + " remove the online staff -- "
					+ staff.getUserId());
		// After removal the file shows s=1 whenever staff remain, and s=0 only when the group is
		// closed and nobody remains; an open group with nobody left is not rewritten here.
		if (this.onlineStaff.isEmpty())
		{
			if (this.closed)
				writeLiveStatusFile(false);
		}
		else
			writeLiveStatusFile(true);
		// When the last online staff member leaves, ready widget sessions get a status push.
		if (this.onlineStaff.isEmpty())
			flushPendingActions();
		return staff;
	}

	public final ChatClient[] getOnlineStaffArray()
	{
		return (ChatClient[]) this.onlineStaff.values().toArray(new ChatClient[0]);
	}

	/**
	 * Lists the online staff except the one named exceptUserId, matched exactly and with case. A
	 * null exceptUserId lists everyone. The flag only selects the root element name.
	 */
	public final Message buildStaffListXml(String exceptUserId, boolean login)
	{
		// Works on a snapshot of online staff, so concurrent logins or logouts do not disturb the
		// loop.
		ChatClient[] staffs = getOnlineStaffArray();
		ChatStats account = null;
		Message reply;
		if (login)
			reply = new Message("StaffListLogin");
		else
			reply = new Message("StaffList");
		for (ChatClient staff : staffs)
		{
			String userId = staff.getUserId();
			if ((exceptUserId == null) || (!exceptUserId.equals(userId)))
			{
				// Each online staff user id must have a staff account; otherwise account is null
				// and getEntries throws.
				account = getStaff(userId);
				Message staffXml;
				(staffXml = new Message("staff")).putAttribute("u", userId);
				String roomIds = account.getEntries();
				String[] ids;
				// Room ids come from the account's comma-separated entries without trimming, and
				// ids that match no room are left out. Example: entries "1,4" with only room 1
				// present yield one room child; "1, 4" would also miss room 4 because of the
				// space.
				int i = (ids = roomIds.split(",")).length;
				for (int j = 0; j < i; j++)
				{
					Message roomXml = new Message("room");
					Room room;
					if ((room = findRoom(ids[j])) != null)
					{
						roomXml.putAttribute("id",
								new StringBuilder().append(room.getRoomId()).toString());
						roomXml.putAttribute("n", room.getName());
						staffXml.addChild(roomXml);
					}
				}
				reply.addChild(staffXml);
			}
		}
		return reply;
	}

	public final ChatClient[] getSessions()
	{
		return (ChatClient[]) this.sessions.values().toArray(new ChatClient[0]);
	}

	public final ChatClient findOnlineStaff(String userId)
	{
		// Case-insensitive match on user id; the first match in map order is returned, or null. A
		// null userId throws.
		userId = userId.toLowerCase();
		ChatClient[] staffs;
		int j = (staffs = getOnlineStaffArray()).length;
		for (int i = 0; i < j; i++)
		{
			ChatClient staff = staffs[i];
			if (userId.equals(staff.getUserId().toLowerCase()))
				return staff;
		}
		return null;
	}

	private void flushPendingActions()
	{
		HandlerRegistry[] arrayOfHandlers;
		// Calls sendStatus on every ready session of every widget; sessions that are not ready are
		// skipped.
		int m = (arrayOfHandlers = getWidgets()).length;
		for (int k = 0; k < m; k++)
		{
			ChatSession[] arrayOfSessions;
			int i1;
			if ((i1 = (arrayOfSessions = arrayOfHandlers[k].getHandlers()).length) > 0)
				for (int j = 0; j < i1; j++)
				{
					ChatSession session;
					if ((session = arrayOfSessions[j]).isReady())
						session.sendStatus();
				}
		}
	}

	public final void broadcastToSessions(Message message)
	{
		// Delivers to a snapshot array; null or disconnected connections are skipped and a failing
		// send is ignored, so the remaining clients still receive the message.
		if (this.sessions.isEmpty())
			return;
		ChatClient[] clients;
		int i = (clients = (ChatClient[]) this.sessions.values().toArray(
				new ChatClient[0])).length;
		for (int j = 0; j < i; j++)
		{
			ClientSession localConnection;
			if (((localConnection = clients[j].getConnection()) != null)
					&& (localConnection.isConnected()))
				try
				{
					localConnection.send(message);
				}
				catch (Exception localException)
				{
				}
		}
	}

	public final void broadcastToOnline(Message message)
	{
		// Same delivery rules as broadcastToSessions, applied to online staff.
		if (this.onlineStaff.isEmpty())
			return;
		ChatClient[] staffs;
		int i = (staffs = (ChatClient[]) this.onlineStaff.values().toArray(
				new ChatClient[0])).length;
		for (int j = 0; j < i; j++)
		{
			ClientSession localConnection;
			if (((localConnection = staffs[j].getConnection()) != null)
					&& (localConnection.isConnected()))
				try
				{
					localConnection.send(message);
				}
				catch (Exception localException)
				{
				}
		}
	}

	public final void putRoom(String id, Room room)
	{
		// findRoom does not use this key; it scans values by room id.
		this.rooms.put(id, room);
	}

	public final Room removeRoom(String id)
	{
		Room room = (Room) this.rooms.remove(id);
		return room;
	}

	public final Room[] getRooms()
	{
		return (Room[]) this.rooms.values().toArray(new Room[0]);
	}

	public final Message buildRoomsXml()
	{
		// One child per room, produced by the room's own toRoomInfo, in map order.
		Message reply = new Message("Rooms");
		Room[] arrayOfDepartment;
		int i = (arrayOfDepartment = getRooms()).length;
		for (int j = 0; j < i; j++)
		{
			Message roomXml = arrayOfDepartment[j].toRoomInfo();
			reply.addChild(roomXml);
		}
		return reply;
	}

	public final String getGroupName()
	{
		return this.groupName;
	}

	/**
	 * Matches the decimal form of the room id exactly, so "07" does not find room 7. id
	 * must not be null.
	 */
	public final Room findRoom(String id)
	{
		Room found = null;
		// Linear scan over a snapshot; the first room whose id matches wins.
		for (Room localDepartment : getRooms())
		{
			if (!id.equals("" + localDepartment.getRoomId()))
				continue;
			found = localDepartment;
			break;
		}
		return found;
	}

	public static void register(ChatService paramGroup, String paramString)
	{
		// Registering a second group under the same name, in any case, replaces the first.
		registry.put(paramString.toLowerCase(), paramGroup);
	}

	public static ChatService lookup(String paramString)
	{
		// Case-insensitive; null when no group has that name.
		ChatService localGroup = (ChatService) registry.get(paramString.toLowerCase());
		return localGroup;
	}

	public static boolean isRegistered(String paramString)
	{
		return registry.containsKey(paramString.toLowerCase());
	}

	public static ChatService[] getAll()
	{
		return (ChatService[]) registry.values().toArray(new ChatService[0]);
	}

	public final int authenticateStaff(String name, String password, boolean encrypted)
	{
		int i = 0;
		// Result codes: 4 for an unknown name, 0 when the password matches, 1 otherwise.
		if (!this.staffMembers.containsKey(name.toUpperCase()))
			return 4;
		ChatStats account = getStaff(name);
		// The encrypted flag is stored on the shared account object before the check and stays set
		// for later callers.
		account.setEncrypted(encrypted);
		i = account.checkPassword(password) ? 0 : 1;
		return i;
	}

	public final int authenticateAdmin(String name, String password, boolean encrypted)
	{
		int i = 0;
		// Same result codes and flag handling as authenticateStaff, checked against the admin map.
		if (!this.admins.containsKey(name.toUpperCase()))
			return 4;
		ChatStats account = getAdmin(name);
		account.setEncrypted(encrypted);
		i = account.checkPassword(password) ? 0 : 1;
		return i;
	}

	public final Message buildRoomMembersXml(Message parent)
	{
		Room[] arrayOfDepartment;
		int i = (arrayOfDepartment = getRooms()).length;
		for (int j = 0; j < i; j++)
		{
			ChatClient[] clients;
			// Adds visitor messages for clients in every room whose staff count is 0 or 1; clients
			// with any other count, such as 2, are skipped. Children go onto parent, which is
			// returned.
			int k = (clients = arrayOfDepartment[j].getClients()).length;
			for (int m = 0; m < k; m++)
			{
				ChatClient client;
				if (((client = clients[m]).getStaffCount() != 1)
						&& (client.getStaffCount() != 0))
					continue;
				parent.addChild(client.buildVisitorMessage());
			}
		}
		return parent;
	}

	public final Message buildAdminsXml(Message parent)
	{
		// Adds an admin element listing each admin as a u child with id, then a staff element
		// whose u children also carry o and d.
		ChatStats[] adminAccounts = (ChatStats[]) this.admins.values().toArray(
				new ChatStats[0]);
		Message userXml;
		Message adminXml;
		adminXml = new Message("admin");
		userXml = null;
		int i = adminAccounts.length;
		for (int j = 0; j < i; j++)
		{
			ChatStats admin;
			admin = adminAccounts[j];
			(userXml = new Message("u")).putAttribute("id", admin.getName());
			adminXml.addChild(userXml);
		}
		ChatStats[] staffAccounts = (ChatStats[]) this.staffMembers.values().toArray(
				new ChatStats[0]);
		Message staffXml = new Message("staff");
		for (ChatStats staff : staffAccounts)
		{
			(userXml = new Message("u")).putAttribute("id",
					staff.getName());
			int k = staff.getRequests();
			int m = staff.getTotalChats();
			// r and t are written only when the request count is positive, so a staff member with
			// 0 requests has neither attribute.
			if (k > 0)
			{
				userXml.putAttribute("r", new StringBuilder().append(k).toString());
				userXml.putAttribute("t", new StringBuilder().append(m).toString());
			}
			// o is 1 when an online staff member with that name exists, matched without case, and
			// 0 otherwise.
			userXml.putAttribute("o", findOnlineStaff(staff.getName()) == null ? "0"
					: "1");
			userXml.putAttribute("d", staff.getEntries());
			staffXml.addChild(userXml);
		}
		parent.addChild(adminXml);
		parent.addChild(staffXml);
		return parent;
	}

	public final ChatClient findSession(String userId)
	{
		ChatClient found = null;
		// Case-insensitive; returns the first matching session or null.
		userId = userId.toLowerCase();
		ChatClient[] clients;
		int j = (clients = (ChatClient[]) this.sessions.values().toArray(new ChatClient[0])).length;
		for (int i = 0; i < j; i++)
		{
			ChatClient client;
			if (!(client = clients[i]).getUserId().toLowerCase().equals(userId))
				continue;
			found = client;
			break;
		}
		return found;
	}

	public final String getAdminEmail()
	{
		return this.adminEmail;
	}

	public final void setAdminEmail(String paramString)
	{
		this.adminEmail = paramString;
	}

	public final void writeLiveStatusFile(boolean paramBoolean)
	{
		// Regenerates the status file with s from the flag and arrays of rooms, staff accounts,
		// online staff and rooms that have online staff. Every exception is caught and logged, so
		// callers never see a failure.
		synchronized (this.lock)
		{
			try
			{
				File localFile;
				File localParentFile;
				// Missing parent folders are created; on non-Windows systems chmod o+w is also run
				// on that folder, and a failing exec is logged while writing goes on.
				if (!(localParentFile = (localFile = new File(this.liveStatusPath).getAbsoluteFile()).getParentFile())
						.exists())
				{
					localParentFile.mkdirs();
					if (!AppConfig.osName.startsWith("Windows"))
						try
						{
							Runtime localRuntime = Runtime.getRuntime();
							localRuntime.exec("chmod o+w " + localParentFile.getAbsolutePath());
						}
						catch (IOException localIOException)
						{
							this.log.error("chmod error:" + localIOException.toString());
						}
				}
				String str6 = paramBoolean ? "var s=1;\r\n" : "var s=0;\r\n";
				String str7 = "var onlineStaff=new Array();\r\n";
				String str9 = "var onlineDept=new Array();\r\n";
				String str2 = "var deptList=new Array();\r\n";
				String str5 = "var staffList=new Array();\r\n";

				Room[] arrayOfDepartment = getRooms();
				for (int i = 0; i < arrayOfDepartment.length; i++)
				{
					Room localDepartment = arrayOfDepartment[i];
					str2 = str2 + "deptList[" + i + "]=new Array(\"" + escapeJs(localDepartment.getName())
							+ "\",\"" + localDepartment.getRoomId() + "\");\r\n";
				}
				ChatStats[] accounts = getStaffArray();
				for (int i = 0; i < accounts.length; i++)
				{
					ChatStats account = accounts[i];
					str5 = str5 + "staffList[" + i + "]=\"" + escapeJs(account.getName())
							+ "\";\r\n";
				}
				ChatClient[] staffs;
				int j = (staffs = getOnlineStaffArray()).length;
				Set set = new HashSet();
				for (int i = 0; i < j; i++)
				{
					String str1 = staffs[i].getStats().getEntries();
					// Online staff entries are appended to str9 after its onlineDept declaration.
					// Because str7 declares onlineStaff and is written before str9, each entry
					// still follows its declaration in the file.
					str9 += "onlineStaff[" + i + "]=new Array(\"" + escapeJs(staffs[i].getNickname())
							+ "\",\"" + escapeJs(str1) + "\");\r\n";
					String[] arrayOfString;
					int k = (arrayOfString = str1.split(",")).length;
					for (int i1 = 0; i1 < k; i1++)
						set.add(arrayOfString[i1]);
				}
				// i counts only ids that match a room, so onlineDept indexes stay contiguous; ids
				// {1,9} with no room 9 produce only onlineDept[0].
				int i = 0;
				for (Iterator localIterator = set.iterator(); localIterator.hasNext();)
				{
					String str1 = (String) localIterator.next();
					Room localRoom;
					if ((localRoom = findRoom(str1.trim())) != null)
					{
						String str4 = localRoom.getName();
						str9 += "onlineDept[" + i + "]=new Array(\"" + escapeJs(str4) + "\",\"" + escapeJs(str1)
								+ "\");\r\n";
						i++;
					}
				}
				try
				{
					// Opened with append set to false, so each call replaces the whole file with
					// the current state.
					FileOutputStream localFileOutputStream = new FileOutputStream(localFile, false);
					Writer localWriter;
					try
					{
						// An unsupported inputEncoding name falls back to UTF-8.
						localWriter = new OutputStreamWriter(localFileOutputStream, this.inputEncoding);
					}
					catch (Exception localException3)
					{
						localWriter = new OutputStreamWriter(localFileOutputStream, "utf-8");
					}
					try
					{
						localWriter.write(str6);
						localWriter.write(str2);
						localWriter.write(str5);
						localWriter.write(str7);
						localWriter.write(str9);
						localWriter.flush();
					}
					finally
					{
						// Closing in finally releases the file even when a write fails; the
						// IOException is then logged by the outer catch.
						localWriter.close();
					}
				}
				catch (IOException localIOException1)
				{
					this.log.error("write livestatus.js error:" + localIOException1.getMessage());
				}
			}
			catch (Exception localException2)
			{
				this.log.error("write livestatus.js error:" + localException2.getMessage());
			}
		}
	}

	// escapes text placed inside a double-quoted JavaScript string literal
	private static String escapeJs(String paramString)
	{
		// Backslashes are escaped first so the backslashes added by the later replacements are not
		// doubled; "<" becomes \x3C so the written text has no literal angle bracket. Null passes
		// through as null.
		if (paramString == null)
			return null;
		return paramString.replace("\\", "\\\\").replace("\"", "\\\"").replace("\r", "\\r")
				.replace("\n", "\\n").replace("<", "\\x3C");
	}

	public void setLiveStatusPath(String paramString)
	{
		// An empty path becomes html/live_status.js relative to the working directory; a null path
		// throws.
		if (paramString.length() == 0)
		{
			paramString = "html" + AppConfig.fileSeparator + "live_status.js";
			this.liveStatusPath = paramString;
		}
		else
		{
			this.liveStatusPath = paramString;
		}
	}

	public final void shutdown(boolean paramBoolean)
	{
		// closed stays true afterwards, which makes later addOnlineStaff and removeOnlineStaff
		// calls rewrite the file.
		this.closed = true;
		writeLiveStatusFile(false);
	}

	public final void destroy()
	{
		// Unregisters first, so lookup stops returning this group, then kills connections of room
		// clients, online staff and sessions, disposes widget handlers and clears every map. A
		// client found in more than one of these places gets killConnection more than once.
		String name = this.groupName;
		registry.remove(name.toLowerCase());
		this.loader.freeGroupLog();
		Room[] arrayOfDepartment;
		int k = (arrayOfDepartment = getRooms()).length;
		for (int i = 0; i < k; i++)
		{
			Room localDepartment = arrayOfDepartment[i];
			ChatClient[] clients;
			int m = (clients = localDepartment.getClients()).length;
			for (int j = 0; j < m; j++)
				SettingsRegistry.killConnection(clients[j].getConnection());
			localDepartment.clearAll();
		}
		ChatClient[] clients;
		int n = (clients = getOnlineStaffArray()).length;
		for (int i = 0; i < n; i++)
			SettingsRegistry.killConnection(clients[i].getConnection());
		n = (clients = getSessions()).length;
		for (int i = 0; i < n; i++)
			SettingsRegistry.killConnection(clients[i].getConnection());
		HandlerRegistry[] arrayOfHandlers;
		n = (arrayOfHandlers = getWidgets()).length;
		for (int i = 0; i < n; i++)
			arrayOfHandlers[i].disposeAll();
		this.listeners.clear();
		this.bannedUsers.clear();
		this.admins.clear();
		this.staffMembers.clear();
		this.sessions.clear();
		this.onlineStaff.clear();
		this.visitors.clear();
		this.rooms.clear();
		this.blockTimesByName.clear();
		this.blockTimesByIp.clear();
		this.visitorList.clear();
		this.folders.clear();
		this.bannedIps.clear();
		this.widgets.clear();
		this.transcripts.clear();
		flushPendingActions();
	}

	public final boolean isEncrypted()
	{
		return this.encrypted;
	}

	public final void setEncrypted(boolean encrypted)
	{
		this.encrypted = encrypted;
	}

	public final void addVisitor(ChatClient visitor)
	{
		// Keyed by attachment, matching what hasVisitor and removeVisitor expect.
		this.visitorList.put(visitor.getAttachment(), visitor);
	}

	public final ChatClient findVisitorByName(String paramString)
	{
		// Case-insensitive match on user id over a copy of visitorList; null when nothing matches.
		String str = paramString.toLowerCase();
		ArrayList localObject2 = new ArrayList(this.visitorList.values());
		Iterator localIterator = null;
		for (localIterator = localObject2.iterator(); localIterator.hasNext();)
		{
			ChatClient visitor;
			if (str.equals((visitor = (ChatClient) localIterator
					.next()).getUserId().toLowerCase()))
				return visitor;
		}
		return null;
	}

	public final ChatClient findVisitorByAlias(String paramString)
	{
		// Same scan as findVisitorByName, but matched on session id.
		String str = paramString.toLowerCase();
		ArrayList localObject2 = new ArrayList(this.visitorList.values());
		Iterator localIterator = null;
		for (localIterator = localObject2.iterator(); localIterator.hasNext();)
		{
			ChatClient visitor;
			if (str.equals((visitor = (ChatClient) localIterator
					.next()).getSessionId().toLowerCase()))
				return visitor;
		}
		return null;
	}

	public final boolean isTrackingEnabled()
	{
		return this.trackingEnabled;
	}

	public final void setTrackingEnabled(boolean paramBoolean)
	{
		this.trackingEnabled = paramBoolean;
	}

	public final boolean isKeepAlive()
	{
		return this.keepAlive;
	}

	public final void setKeepAlive(boolean paramBoolean)
	{
		this.keepAlive = paramBoolean;
	}

	public final void setStatusMessage(String paramString)
	{
		this.statusMessage = paramString;
	}

	public final String getStatusMessage()
	{
		return this.statusMessage;
	}

	public final boolean isDcEnabled()
	{
		return this.dcEnabled;
	}

	public final void setDcEnabled(boolean dcEnabled)
	{
		this.dcEnabled = dcEnabled;
	}

	public final void setOpen(boolean paramBoolean)
	{
		this.open = paramBoolean;
	}

	public final boolean isOpen()
	{
		return this.open;
	}

	public final ProxoolConnector getSessionManager()
	{
		return this.sessionManager;
	}

	public final void setSessionManager(ProxoolConnector paramSessionManager)
	{
		this.sessionManager = paramSessionManager;
	}

	public final ChatEventAdapter getDatabase()
	{
		return this.database;
	}

	public final void setDatabase(ChatEventAdapter paramDatabase)
	{
		this.database = paramDatabase;
	}

	// appends a counter until the name is neither banned nor in use; gives up with "" after 10 tries
	public final String generateUniqueName(String paramString)
	{
		// Example: "guest" is banned and idCounter is at 4, so the next candidate is "guest5",
		// which is returned if no visitor uses it.
		int i = 0;
		String str1 = paramString;
		while ((this.isBannedUser(str1) || this.findVisitorByName(str1) != null) && i < 10)
		{
			str1 = paramString + this.idCounter.incrementAndGet();
			i++;
		}
		if (i == 10)
			str1 = "";
		return str1;
	}

	public final int getGroupId()
	{
		return this.groupId;
	}

	public final void setGroupId(int paramInt)
	{
		this.groupId = paramInt;
	}

	public static boolean isValidName(String paramString)
	{
		// Rejects null, empty and whitespace-only names, names containing "..", "/" or "\", and
		// names containing a no-break space, which UTF-8 URL encoding turns into %C2%A0. Any
		// exception also counts as invalid.
		boolean bool = false;
		if (paramString == null)
			return bool;
		try
		{
			if (paramString.length() == 0)
				return bool;
			if (paramString.trim().length() == 0)
				return bool;
			if (paramString.indexOf("..") >= 0)
				return bool;
			if (paramString.indexOf("/") >= 0)
				return bool;
			if (paramString.indexOf("\\") >= 0)
				return bool;
			String str1;
			if ((str1 = URLEncoder.encode(paramString, "UTF-8")).indexOf("%C2%A0") < 0)
				return true;
			return false;
		}
		catch (Exception localException)
		{
		}
		return bool;
	}

	public final void addBannedIp(ChatRecord ban)
	{
		// Keyed by the ban's nick, which for IP bans holds the textual host address.
		this.bannedIps.put(ban.getNick(), ban);
	}

	public final boolean isIpBanned(InetAddress paramInetAddress)
	{
		int i = 0;
		boolean bool = false;
		try
		{
			// A null address throws here, and any exception answers true, treating the address as
			// banned.
			String str = paramInetAddress.getHostAddress();
			bool = this.bannedIps.containsKey(str);
		}
		catch (Exception localException)
		{
			bool = true;
		}
		return bool;
	}

	public final boolean hasBannedIp(String paramString)
	{
		return this.bannedIps.containsKey(paramString);
	}

	public final boolean isHostBanned(InetAddress paramInetAddress)
	{
		int i = 0;
		boolean bool = false;
		try
		{
			// Same handling as isIpBanned, but checked against the timed blocks in blockTimesByIp.
			String str = paramInetAddress.getHostAddress();
			bool = this.blockTimesByIp.containsKey(str);
		}
		catch (Exception localException)
		{
			bool = true;
		}
		return bool;
	}

	public final boolean hasBlockedHost(String paramString)
	{
		return this.blockTimesByIp.containsKey(paramString);
	}

	public final void addBannedUser(ChatRecord ban)
	{
		// Upper-cased key, matching isBannedUser and unban.
		this.bannedUsers.put(ban.getNick().toUpperCase(), ban);
	}

	public final boolean isBannedUser(String paramString)
	{
		return this.bannedUsers.containsKey(paramString.toUpperCase());
	}

	public final Message buildBanLogXml()
	{
		// One Ban child per banned nick, in map order.
		Message reply = new Message("BanLog");
		ChatRecord[] bans = (ChatRecord[]) this.bannedUsers.values().toArray(
				new ChatRecord[0]);
		for (int i = 0; i < bans.length; i++)
		{
			reply.addChild(toBanXml(bans[i]));
		}
		return reply;
	}

	private static Message toBanXml(ChatRecord ban)
	{
		Message banXml;
		(banXml = new Message("Ban")).putAttribute("id",
				new StringBuilder().append(ban.getLevel()).toString());
		banXml.putAttribute("date", new StringBuilder().append(ban.getTimestamp())
				.toString());
		banXml.putAttribute("banid", ban.getNick());
		banXml
				.putAttribute("et", new StringBuilder().append(ban.getCode()).toString());
		banXml.putAttribute("en", ban.getText());
		return banXml;
	}

	public final Message buildBanIpLogXml()
	{
		// Same root name as buildBanLogXml, one Ban child per banned address.
		Message reply = new Message("BanLog");
		ChatRecord[] bans = (ChatRecord[]) this.bannedIps.values().toArray(
				new ChatRecord[0]);
		for (int i = 0; i < bans.length; i++)
		{
			reply.addChild(toBanIpXml(bans[i]));
		}
		return reply;
	}

	private static Message toBanIpXml(ChatRecord ban)
	{
		Message banXml;
		(banXml = new Message("Ban")).putAttribute("id",
				new StringBuilder().append(ban.getLevel()).toString());
		banXml.putAttribute("date", new StringBuilder().append(ban.getTimestamp())
				.toString());
		banXml.putAttribute("banip", ban.getNick());
		banXml
				.putAttribute("et", new StringBuilder().append(ban.getCode()).toString());
		banXml.putAttribute("en", ban.getText());
		return banXml;
	}

	// 0 = banned, 1 = failed, 2 = already banned
	private int banHost(String paramString1, int paramInt, String paramString2, long paramLong)
	{
		InetAddress localInetAddress = null;
		try
		{
			// Resolving a host name may trigger a DNS lookup; an address already in bannedIps
			// returns 2 without touching the database.
			if (!this.isIpBanned(localInetAddress = InetAddress.getByName(paramString1)))
			{
				ChatRecord ban;
				int i;
				// Only a positive id from the database makes the ban real; it becomes the ban's
				// level and the ban is stored under the textual address. A non-positive id returns
				// 1.
				if ((i = this.database.onAgentStatus(this.groupId, localInetAddress.getHostAddress(),
						paramInt, paramString2, paramLong)) > 0)
				{
					this.database.onGroupStatus(this.groupId, paramInt, paramString2, paramLong, 0,
							localInetAddress.getHostAddress());
					(ban = new ChatRecord()).setLevel(i);
					ban.setNick(localInetAddress.getHostAddress());
					ban.setCode(paramInt);
					ban.setText(paramString2);
					ban.setTimestamp(paramLong);
					this.addBannedIp(ban);
					return 0;
				}
				return 1;
			}
		}
		catch (Exception localException)
		{
			// Unknown hosts and database errors both return 1.
			return 1;
		}
		return 2;
	}

	public final int banVisitor(int paramInt1, String paramString1, String paramString2,
			int paramInt2, String paramString3, long paramLong)
	{
		int i = 0;
		// Type 1 bans by host, using paramString2 as the host; any other type bans nick
		// paramString1, with the same 0/1/2 result codes as banHost.
		if (paramInt1 == 1)
			return this.banHost(paramString2, paramInt2, paramString3, paramLong);
		if (!this.isBannedUser(paramString1))
		{
			int j;
			// The ban is kept in memory only when the database returns a positive id, which
			// becomes its level.
			if ((j = this.database.onAgentEvent(this.groupId, paramString1, paramInt2, paramString3,
					paramLong)) > 0)
			{
				this.database.onGroupEvent(this.groupId, paramInt2, paramString3, paramLong, 0,
						paramString1);
				ChatRecord ban;
				(ban = new ChatRecord()).setLevel(j);
				ban.setNick(paramString1);
				ban.setCode(paramInt2);
				ban.setText(paramString3);
				ban.setTimestamp(paramLong);
				this.addBannedUser(ban);
				i = 0;
			}
			else
			{
				i = 1;
			}
		}
		else
		{
			i = 2;
		}
		return i;
	}

	public final Message unban(int paramInt, String paramString1, int paramInt2, String paramString2,
			long paramLong)
	{
		Message reply = null;
		ChatRecord ban = null;
		try
		{
			// Type 1 resolves the host to its address and unbans that address; any other type
			// unbans the nick without regard to case.
			if (paramInt == 1)
			{
				InetAddress localInetAddress = InetAddress.getByName(paramString1);
				// The entry is removed before the database calls, so a database exception returns
				// null while the ban is already gone from memory.
				if ((ban = (ChatRecord) this.bannedIps.remove(localInetAddress
						.getHostAddress())) != null)
				{
					this.database.isEnabledB(ban.getLevel());
					this.database.onGroupStatus(this.groupId, 0, paramString2, paramLong, 1,
							paramString1);
					reply = toBanIpXml(ban);
				}
			}
			else if ((ban = (ChatRecord) this.bannedUsers.remove(paramString1.toUpperCase())) != null)
			{
				this.database.isEnabledA(ban.getLevel());
				this.database.onGroupStatus(this.groupId, 0, paramString2, paramLong, 1, paramString1);
				reply = toBanXml(ban);
			}
		}
		catch (Exception localException)
		{
			reply = null;
		}
		// Null when nothing matched or an exception occurred; otherwise the removed ban as XML.
		return reply;
	}

	public static boolean isResolvable(String paramString)
	{
		int i = 0;
		// An empty string is never resolvable; only UnknownHostException maps to false, and a null
		// argument throws.
		if (!paramString.equals(""))
			try
			{
				InetAddress.getByName(paramString);
				return true;
			}
			catch (UnknownHostException localUnknownHostException)
			{
			}
		return false;
	}

	public final TimeZoneFormatter getFilter()
	{
		return this.filter;
	}

	public final void setFilter(TimeZoneFormatter paramFilter)
	{
		this.filter = paramFilter;
	}

	public static String urlDecodeUtf8(String paramString)
	{
		return urlDecode(paramString, "utf-8");
	}

	public static String urlDecode(String paramString1, String paramString2)
	{
		String str;
		try
		{
			// An unsupported encoding or a malformed escape yields "" instead of an exception.
			str = URLDecoder.decode(paramString1, paramString2);
		}
		catch (Exception localException)
		{
			str = "";
		}
		return str;
	}

	// drops block entries older than timeoutMinutes
	public final void purgeExpiredBlocks()
	{
		// 0 disables purging. Otherwise, with 15 minutes the limit is 15*60*1000 = 900000 ms, and
		// entries at least that old are removed. The synchronized blocks stop two purges from
		// walking the same map together, and ConcurrentHashMap enumeration tolerates removal while
		// iterating.
		if (this.timeoutMinutes == 0)
			return;
		synchronized (this.blockTimesByName)
		{
			Enumeration localEnumeration = this.blockTimesByName.keys();
			while (localEnumeration.hasMoreElements())
			{
				String str = (String) localEnumeration.nextElement();
				Long blockedAt = (Long) this.blockTimesByName.get(str);
				if (System.currentTimeMillis() - blockedAt >= this.timeoutMinutes * 60 * 1000)
					this.blockTimesByName.remove(str);
			}
		}
		synchronized (this.blockTimesByIp)
		{
			Enumeration localEnumeration = this.blockTimesByIp.keys();
			while (localEnumeration.hasMoreElements())
			{
				String str = (String) localEnumeration.nextElement();
				Long blockedAt = (Long) this.blockTimesByIp.get(str);
				if (System.currentTimeMillis() - blockedAt >= this.timeoutMinutes * 60 * 1000)
					this.blockTimesByIp.remove(str);
			}
		}
	}

	public final void resetRooms()
	{
		// Like purgeExpiredBlocks, a timeoutMinutes of 0 skips expiry entirely.
		if (this.timeoutMinutes == 0)
			return;
		Room[] arrayOfDepartment;
		int i = (arrayOfDepartment = getRooms()).length;
		for (int j = 0; j < i; j++)
		{
			arrayOfDepartment[j].expireRecords();
		}
	}

	public final Template getAdminTemplate()
	{
		return this.adminTemplate;
	}

	public final Template getExpiredTemplate()
	{
		return this.expiredTemplate;
	}

	public final HandlerRegistry getWidget(String name)
	{
		// Lower-cased key, so widget names ignore case.
		HandlerRegistry widget = (HandlerRegistry) this.widgets.get(name.toLowerCase());
		return widget;
	}

	public final HandlerRegistry removeWidget(String name)
	{
		HandlerRegistry widget = (HandlerRegistry) this.widgets.remove(name
				.toLowerCase());
		return widget;
	}

	public final HandlerRegistry[] getWidgets()
	{
		return (HandlerRegistry[]) this.widgets.values().toArray(new HandlerRegistry[0]);
	}

	public final Object getListenerLock()
	{
		return this.listenerLock;
	}

	public final void putWidget(String paramString, HandlerRegistry paramWidgetHandlers)
	{
		this.widgets.put(paramString.toLowerCase(), paramWidgetHandlers);
	}

	public final ChatClient[] getVisitors()
	{
		return (ChatClient[]) this.visitors.values().toArray(new ChatClient[0]);
	}

	public final ChatClient removeVisitor(Object paramObject)
	{
		// The same key is removed from both visitors and visitorList.
		ChatClient visitor = (ChatClient) this.visitors.remove(paramObject);
		this.visitorList.remove(paramObject);
		return visitor;
	}

	public final void putVisitor(Object paramObject, ChatClient visitor)
	{
		this.visitors.put(paramObject, visitor);
	}

	public final void broadcastToVisitors(Message message)
	{
		// Same delivery rules as broadcastToSessions: snapshot, connection check and ignored send
		// errors.
		ChatClient[] visitors = getVisitors();
		for (int i = 0; i < visitors.length; i++)
		{
			ClientSession localConnection;
			if (((localConnection = visitors[i].getConnection()) != null)
					&& (localConnection.isConnected()))
				try
				{
					localConnection.send(message);
				}
				catch (Exception localException)
				{
				}
		}
	}

	// prefers a staffed, unmoderated room of the staff member; falls back to the last staffed one
	public final Room findAvailableRoom(String paramString)
	{
		Room localDepartment1 = null;
		// The staff name must have an account, or this throws. Example: entries "3,5,7" where 3 is
		// unstaffed, 5 staffed and moderated, 7 staffed and unmoderated return 7; without 7, room
		// 5 is returned; with no staffed room, null.
		String str1 = getStaff(paramString).getEntries();
		String[] arrayOfString;
		int j = (arrayOfString = str1.split(",")).length;
		for (int i = 0; i < j; i++)
		{
			Room localDepartment2;
			String str2 = arrayOfString[i];
			if (((localDepartment2 = findRoom(str2.trim())) != null) && (localDepartment2.hasStaff()))
				if (!localDepartment2.isModerated())
					return localDepartment2;
				else
					localDepartment1 = localDepartment2;
		}
		return localDepartment1;
	}

	public final boolean isClosed()
	{
		return this.closed;
	}

	public final ChatStats[] getStaffArray()
	{
		return (ChatStats[]) this.staffMembers.values().toArray(new ChatStats[0]);
	}

	public final void addListener(TranscriptBucket listener)
	{
		this.listeners.add(listener);
	}

	public final void clearListeners()
	{
		this.listeners.clear();
	}

	public final String listenerNames()
	{
		// Each name is followed by a comma, so listeners a and b give "a,b," and no listeners give
		// "".
		StringBuffer localStringBuffer = new StringBuffer();
		if (this.listeners == null)
			return null;
		for (TranscriptBucket localListener : (CopyOnWriteArrayList<TranscriptBucket>) this.listeners)
			localStringBuffer.append(localListener.getName()).append(",");
		return localStringBuffer.toString();
	}

	public final boolean hasVisitor(ChatClient visitor)
	{
		// Looks up visitors by the visitor's attachment, so a visitor put under another key is not
		// found.
		if (this.visitors.get(visitor.getAttachment()) == null)
			return false;
		return true;
	}

	public final void removeTranscript(String paramString)
	{
		this.transcripts.remove(paramString);
	}

	public final String findTranscriptPlain(String paramString)
	{
		// Linear search over every transcript list; returns the plain text of the first id match,
		// or null.
		for (Vector localVector : (Collection<Vector>) this.transcripts.values())
		{
			for (int j = 0; j < localVector.size(); j++)
			{
				Transcript localTranscript;
				if ((localTranscript = (Transcript) localVector.get(j)).getId().equals(paramString))
					return localTranscript.getPlain();
			}
		}
		return null;
	}

	public final Document getDocument()
	{
		return this.document;
	}

	/**
	 * Saves the settings document as the group's server.xml, which the next start reads, except in
	 * run mode 3.
	 */
	public final void saveDocument()
	{
		if (AppConfig.getPathConfig().getVersionInfo().getStatus() != 3)
			com.alsara.core.util.XmlUtil.save(this.document, AppConfig.groupsPath + AppConfig.fileSeparator + getGroupName() + AppConfig.fileSeparator + "server.xml");
	}

	public final void setLastActivity(long paramLong)
	{
		this.lastActivity = paramLong;
	}

	public final void putSlot(int paramInt, BroadcastItem item)
	{
		// Hashtable rejects null values, so a null item throws.
		this.sessionsByIndex.put(paramInt, item);
	}

	public final BroadcastItem getSlot(int paramInt)
	{
		BroadcastItem item = (BroadcastItem) this.sessionsByIndex.get(paramInt);
		return item;
	}

	public final Set getSlotKeys()
	{
		// The key set is a live view backed by the table, so later puts and removes show through
		// it.
		return this.sessionsByIndex.keySet();
	}

	public final void removeSlot(int paramInt)
	{
		this.sessionsByIndex.remove(Integer.valueOf(paramInt));
	}

	public final boolean isDefaultGuestLogin()
	{
		return this.defaultGuestLogin;
	}

	public final void setDefaultGuestLogin(boolean defaultGuestLogin)
	{
		this.defaultGuestLogin = defaultGuestLogin;
	}

	public final String getForgetPasswordUrl()
	{
		return this.forgetPasswordUrl;
	}

	public final void setForgetPasswordUrl(String forgetPasswordUrl)
	{
		this.forgetPasswordUrl = forgetPasswordUrl;
	}

	public final PathConfig getFallbackSettings()
	{
		// A null group setting falls back to the global PathConfig.
		if (this.fallbackSettings == null)
			return AppConfig.getPathConfig();
		return this.fallbackSettings;
	}

	public final void setFallbackSettings(PathConfig settings)
	{
		this.fallbackSettings = settings;
	}

	public final String getCharset()
	{
		return this.charset;
	}

	public final void setCharset(String paramString)
	{
		this.charset = paramString;
	}

	public final long getLastUpdate()
	{
		return this.lastUpdate;
	}

	public final void setLastUpdate(long paramLong)
	{
		this.lastUpdate = paramLong;
	}

	public final int countIdleVisitors()
	{
		// Counts visitors that have no room and a staff count of 0.
		int i = 0;
		for (ChatClient visitor : (Collection<ChatClient>) this.visitors.values())
		{
			if ((visitor.getRoom() != null) || (visitor.getStaffCount() != 0))
				continue;
			i++;
		}
		return i;
	}

	public final long getCreatedAt()
	{
		return this.createdAt;
	}

	public final void setCreatedAt(long paramLong)
	{
		this.createdAt = paramLong;
	}

	public final Message buildTicketsXml(Message parent)
	{
		ChatClient[] staffs;
		int j = (staffs = getOnlineStaffArray()).length;
		// One tt element per message batch of every online staff member, added to parent in staff
		// order.
		for (int i = 0; i < j; i++)
		{
			Iterator localIterator = staffs[i].batchIterator();
			while (localIterator.hasNext())
			{
				MessageBatch batch;
				Message ticketXml;
				(ticketXml = new Message("tt")).putAttribute("tid", (batch = (MessageBatch) localIterator
						.next()).getTranscriptId());
				ticketXml.putAttribute("fu", batch.getFromUser());
				ticketXml.putAttribute("tu", batch.getToUser());
				ticketXml.putAttribute("country", batch.getCountry());
				ticketXml.putAttribute("city", batch.getCity());
				ticketXml.putAttribute("timezone", batch.getTimezone());
				ticketXml.putAttribute("start_time", String.valueOf(batch
						.getStartTime()));
				ticketXml.putAttribute("type", String.valueOf(batch.getType()));
				ticketXml.putAttribute("wt", String.valueOf(batch.getWaitTime()));
				ticketXml.putAttribute("initiative", batch.isInitiative() ? "1" : "0");
				parent.addChild(ticketXml);
			}
		}
		return parent;
	}

	/**
	 * Sends to each session whose hasTag matches tag. No connection check or catch is
	 * done here, so a send error reaches the caller and stops the loop.
	 */
	public final void broadcastToTagged(String tag, Message message)
	{
		ChatClient[] clients;
		// Iterates a snapshot of sessions; clients whose hasTag fails are skipped.
		int j = (clients = getSessions()).length;
		for (int i = 0; i < j; i++)
		{
			ChatClient client;
			if (!(client = clients[i]).hasTag(tag))
				continue;
			client.getConnection().send(message);
		}
	}

	public final String getAccessKey()
	{
		return this.accessKey;
	}

	public final void setAccessKey(String paramString)
	{
		this.accessKey = paramString;
	}

	public final FileTransferSettings getSettings()
	{
		return this.settings;
	}

	public final void setSettings(FileTransferSettings settings)
	{
		this.settings = settings;
	}

	public final void setClientVideoInvitation(boolean clientVideoInvitation)
	{
		this.clientVideoInvitation = clientVideoInvitation;
	}

	public final boolean isClientVideoInvitation()
	{
		return this.clientVideoInvitation;
	}

	public final void setBanConfig(LimitedText banConfig)
	{
		this.banConfig = banConfig;
	}

	public final LimitedText getBanConfig()
	{
		return this.banConfig;
	}

	public final LanguageFileHandler getNotifier()
	{
		return this.notifier;
	}

	public final ServerConfigUpdater getReportGenerator()
	{
		return this.reportGenerator;
	}

	// returns the rejection message when the group is closed in deployment mode 3, else null
	public final Message checkAccess()
	{
		// Outside mode 3 this is always null. In mode 3 a rejection happens only when lastActivity
		// is unset (0 or less) or not in the past, and state is not 1.
		Message localObject = null;
		if (AppConfig.getPathConfig().getVersionInfo().getStatus() == 3)
		{
			long l = this.lastActivity;
			if ((System.currentTimeMillis() - l <= 0L) || (l <= 0L))
			{
				if (this.state != 1)
				{
					localObject = SettingsRegistry.logoutSetting;
					this.log.info("Reject the connection status is false -- group is closed -- "
							+ this.groupName);
				}
			}
		}
		return localObject;
	}

	public final void setState(int paramInt)
	{
		// 1 is the starting value and the only state checkAccess never rejects.
		this.state = paramInt;
	}

	public final String listLanguages(int paramInt)
	{
		// In mode 3 the list comes from the database label; otherwise from file names in
		// etc/groups/default/lang/operator.
		String str = "";
		if (AppConfig.getPathConfig().getVersionInfo().getStatus() == 3)
		{
			str = this.database.getLabel(this.groupId, 0);
		}
		else
		{
			String localObject1 = "etc" + AppConfig.fileSeparator + "groups" + AppConfig.fileSeparator
					+ "default" + AppConfig.fileSeparator + "lang" + AppConfig.fileSeparator + "operator";
			File localObject2;
			if (((localObject2 = new File(localObject1)).exists())
					&& (localObject2.isDirectory()))
			{
				File[] arrayOfFile;
				int j = (arrayOfFile = localObject2.listFiles()).length;
				for (int i = 0; i < j; i++)
				{
					if (str.length() != 0)
						str = str + ",";
					String localObject3;
					// The code is the text between the first "_" and the first ".":
					// "language_en.xml" gives "en", "language_zh_CN.xml" gives "zh_CN". A comma is
					// inserted before each file once str is non-empty, and file order follows
					// listFiles.
					if ((localObject3 = arrayOfFile[i].getName()).matches("language_.*\\.xml"))
						str = str + localObject3.substring(
								localObject3.indexOf("_") + 1, localObject3.indexOf(".")
						);
				}
			}
		}
		return str;
	}

	public final void setCustomLocale(String paramString)
	{
		this.customLocale = paramString;
	}

	public final String getCustomLocale()
	{
		return this.customLocale;
	}

	public final void setSessionTimeout(int paramInt)
	{
		this.sessionTimeout = paramInt;
	}

	public final int getSessionTimeout()
	{
		return this.sessionTimeout;
	}

	public final void setPollInterval(int paramInt)
	{
		this.pollInterval = paramInt;
	}

	public final int getPollInterval()
	{
		return this.pollInterval;
	}

	public final void setMaxQueueSize(int paramInt)
	{
		this.maxQueueSize = paramInt;
	}

	public final int getMaxQueueSize()
	{
		return this.maxQueueSize;
	}

	public final void setMaxIdleTime(int paramInt)
	{
		this.maxIdleTime = paramInt;
	}

	public final int getMaxIdleTime()
	{
		return this.maxIdleTime;
	}

	public final void setMaxReconnects(int paramInt)
	{
		this.maxReconnects = paramInt;
	}

	public final int getMaxReconnects()
	{
		return this.maxReconnects;
	}

	public final void setMaxRetries(int paramInt)
	{
		this.maxRetries = paramInt;
	}

	public final int getMaxRetries()
	{
		return this.maxRetries;
	}

	public final int countTotalDuration()
	{
		// Sums getWatchingRoomCount over all online staff; 0 when nobody is online.
		int i = 0;
		ChatClient[] staffs;
		int k = (staffs = getOnlineStaffArray()).length;
		for (int j = 0; j < k; j++)
			i += staffs[j].getWatchingRoomCount();
		return i;
	}

	public final void setInputEncoding(String paramString)
	{
		this.inputEncoding = paramString;
	}

	public final void setReportPath(String paramString)
	{
		// Stored in xmlPath and returned by getReportPath.
		this.xmlPath = paramString;
	}

	public final String getReportPath()
	{
		return this.xmlPath;
	}
}
