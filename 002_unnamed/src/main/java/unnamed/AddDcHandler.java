/*
 * Admits a long-lived "dc" visitor connection and tells the online staff who watch its room. The
 * session must first be in ConnectionLimiter's half-open map, and then passes a chain of checks:
 * group resolution, access, dc enablement, bans, client version and sitekey. Any rejection is sent
 * back and the session closed. On success the handler registers a ChatSession under a random UUID
 * and files it in the group's per-unid HandlerRegistry. It then sends AddDC to every staff whose
 * room list contains the requested rid, and finally replies DCStatus and closes the session.
 */
package unnamed;

import java.net.InetAddress;
import java.util.UUID;

import org.apache.log4j.Logger;

import com.alsara.jchat.AppConfig;

/**
 * 新建一个dc（长期链接）的时候，向负责该房间的在线Staff发送通知
 */
public class AddDcHandler implements MessageHandler {

	private static Logger log = Logger.getLogger(AddDcHandler.class);

	public final void handle(ClientSession session, Object message) {
		Message msg = (Message) message;
		// 不在半开连接中的Session直接关闭
		if (ConnectionLimiter.activeConnections.remove(session) == null) {
			log.error("Error connection command -- " + session.getAttachment());
			session.close2(0);
			return;
		}
		Message rejection = null;
		InetAddress address = session.getRemoteAddress();
		String ip = address.getHostAddress();
		ChatService group = null;
		if (msg.getAttribute("g") == null) {
			rejection = SettingsRegistry.serverSetting;
			log.info("Reject the connection -- no init group parameter");
		} else {
			String groupName = "";
			// Only status 3 takes the group name from "g"; any other status uses "default", so
			// g="sales" resolves to group "default".
			if (AppConfig.getPathConfig().getVersionInfo().getStatus() == 3) {
				groupName = msg.getAttribute("g").getValue();
			} else {
				groupName = "default";
			}
			// An unregistered group is started on demand, and a nonzero start result becomes the
			// rejection through newSetting.
			if (!ChatService.isRegistered(groupName)) {
				if (AppConfig.getPathConfig().getVersionInfo().getStatus() == 3) {
					int result = ChatServerBootstrap.startGroup(groupName);
					if (result != 0) {
						rejection = SettingsRegistry.newSetting(result);
						log
								.info("Reject the connection -- group name isn't exist -- "
										+ groupName);
					}
				} else {
					ChatServerBootstrap.initChatServer();
				}
			}
			group = ChatService.lookup(groupName);
			if (group != null) {
				// The checkAccess result replaces any rejection set above, and the dc and ban
				// checks below overwrite it in turn.
				rejection = group.checkAccess();
			}
			if (group != null) {
				// A dc needs isDcEnabled on the group; otherwise it is rejected with
				// queueSetting.
				if (!group.isDcEnabled()) {
					rejection = SettingsRegistry.queueSetting;
					group.log
							.info("Reject the connection -- dc isn't enabled -- ");
				} else if (group.isIpBanned(address)
						|| group.isHostBanned(address)) {
					rejection = SettingsRegistry.clientSetting;
					group.log
							.info("Reject the connection -- this ip is baned -- "
									+ ip);
				} else if (group.getFixedCount() > 0) {
					address.getHostAddress();
				}
			}
		}
		// From here on each check runs only while no rejection is set, so the first failure
		// decides the reply.
		if (rejection == null) {
			if (msg.getAttribute("v") == null) {
				rejection = SettingsRegistry.timeoutSetting;
			} else {
				String version = msg.getAttribute("v").getValue();
				// Client versions form a fixed whitelist: "5.3" passes, while "5.5" or a missing
				// "v" gets timeoutSetting.
				if (!version.equals("5.4") && !version.equals("4.1")
						&& !version.equals("4.2") && !version.equals("5.0")
						&& !version.equals("5.1") && !version.equals("5.2")
						&& !version.equals("5.3")) {
					rejection = SettingsRegistry.timeoutSetting;
					log.debug("error client version -- " + version);
				}
			}
		}
		if (rejection == null && group != null) {
			if (msg.getAttribute("k") == null) {
				rejection = SettingsRegistry.retrySetting;
				log.debug("no sitekey attribute!");
			} else {
				String sitekey = msg.getAttribute("k").getValue();
				if (!sitekey.equals(group.getSiteKey())) {
					rejection = SettingsRegistry.retrySetting;
					log.debug("error sitekey -- " + sitekey);
				}
			}
		}
		// The reason is sent before close2, so the client sees why it was refused.
		if (rejection != null) {
			session.send(rejection);
			session.close2(0);
			return;
		}

		String language;
		if (msg.getAttribute("l") != null) {
			language = msg.getAttribute("l").getValue();
		} else {
			language = "";
		}
		String roomID = "";
		if (msg.getAttribute("rid") != null) {
			roomID = msg.getAttribute("rid").getValue();
		} else {
			// Without rid the handler returns before any visitor is created or any staff notified.
			log.debug("error roomID -- " + roomID);
			return;
		}
		String referrer = "";
		if (msg.getAttribute("ref") != null) {
			referrer = msg.getAttribute("ref").getValue();
		}
		String unid = msg.getAttribute("unid").getValue();
		// The same random UUID serves as the session id and name, the ChatSession.register key,
		// the widget registry key and the sid sent back.
		String sessionName = UUID.randomUUID().toString();
		ChatSession visitor = new ChatSession(sessionName, sessionName, group);

		visitor.setUnid(unid);
		visitor.setLanguage(language);
		visitor.setReferrer(referrer);
		visitor.setCountry(AppConfig.ipCountryLookup.lookupCountry(ip));
		visitor.setIp(ip);
		visitor.setStatus(1);
		visitor.setTitle(roomID);
		ChatSession.register(sessionName, visitor);
		Message xml = new Message("AddDC");
		xml.addChild(visitor.toXml());
		Message out = xml;

		ChatClient[] snapshot = group.getOnlineStaffArray();

		HandlerRegistry registry = group.getWidget(unid);
		// Double-checked under the group's listener lock, so concurrent dcs with the same unid
		// share one registry.
		if (registry == null) {
			synchronized (group.getListenerLock()) {
				registry = group.getWidget(unid);
				if (registry == null) {
					registry = new HandlerRegistry();
					registry.lowerCaseName();
					group.putWidget(unid, registry);
				}
			}
		}
		registry.register(sessionName, visitor);
		for (int i = 0; i < snapshot.length; i++) {
			String[] rids = snapshot[i].getStats().getEntries().split(",");
			for (int j = 0; j < rids.length; j++) {
				// Entries are comma separated and trimmed, so stats "12, 7" matches rid "7"; the
				// break sends at most one AddDC per staff.
				if (rids[j].trim().equals(roomID)) {
					ClientSession connection = snapshot[i].getConnection();
					connection.send(out);
					break;
				}
			}
		}
		// the widget learns its sid, which its later requests name
		Message reply = new Message("DCStatus");
		// "s" is "1" when the group has any online staff.
		reply.putAttribute("s", group.hasOnlineStaff() ? "1" : "0");
		reply.putAttribute("sid", sessionName);
		session.send(reply);
		session.close2(0);
	}
}
