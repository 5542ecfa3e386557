/*
 * Handles a visitor's INIT: consumes the half-open entry and resolves the remote ip. It then
 * applies the group, access, ban, version and sitekey checks, where any failure sends a rejection
 * and closes. On success it creates a ChatClient keyed by the MINA session id and attaches that id
 * to the session. It then answers ClientInit with the group's feature flags, optional AV settings,
 * a fresh sid and the fallback settings, leaving the connection open for further messages.
 */
package unnamed;

import java.net.InetAddress;
import java.util.UUID;

import org.apache.log4j.Logger;

import com.alsara.jchat.AppConfig;

public class ClientInitHandler2 implements MessageHandler {
	private static Logger log = Logger.getLogger(ClientInitHandler2.class);

	public final void handle(ClientSession session, Object message) {
		Message msg = (Message) message;
		// The remove both tests membership and consumes it, so a repeated INIT on the same session
		// is closed here.
		if (ConnectionLimiter.activeConnections.remove(session) == null) {
			log.warn("Error connection INIT command -- " + session.getSession());
			session.close2(0);
			return;
		}
		Message rejection = null;
		String ip = "";

		// The ip is read only from a connected session, and any failure leaves it empty.
		if (session.isConnected()) {
			try {
				InetAddress address = session.getRemoteAddress();
				ip = address.getHostAddress();
			} catch (Exception e) {
				ip = "";
			}
		}

		// Without an ip the handler returns with no reply and no close.
		if (ip.length() == 0) {
			return;
		}
		ChatService group = null;
		int fixedCount = 0;
		Object fixedFile = null;

		String uuid;
		boolean uuidGenerated = false;
		// A missing uuid is generated here, and uuidGenerated makes the reply echo it back.
		if (msg.getAttribute("uuid") == null) {
			uuid = UUID.randomUUID().toString();
			uuidGenerated = true;
		} else {
			uuid = msg.getAttribute("uuid").getValue();
		}
		if (msg.getAttribute("g") == null) {
			rejection = SettingsRegistry.serverSetting;
			log.info("Reject the connection -- no init group parameter");
		} else {
			String groupName = "";
			// Status 3 uses the "g" value as group name; other statuses always use "default".
			if (AppConfig.getPathConfig().getVersionInfo().getStatus() == 3) {
				groupName = msg.getAttribute("g").getValue();
			} else {
				groupName = "default";
			}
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
				rejection = group.checkAccess();
			}
			// The ban check on the ip string overrides whatever checkAccess returned.
			if (group != null
					&& (group.hasBannedIp(ip) || group.hasBlockedHost(ip))) {
				rejection = SettingsRegistry.clientSetting;
				log
						.info("Reject the connection -- this ip is baned -- "
								+ ip);
			}
		}
		// Kept outside the check so the accepted version can later become the visitor's rating.
		String version = "";
		if (rejection == null) {
			if (msg.getAttribute("v") == null) {
				rejection = SettingsRegistry.timeoutSetting;
			} else {
				version = msg.getAttribute("v").getValue();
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
		if (rejection != null) {
			// A failed send is swallowed so close2 still runs.
			try {
				session.send(rejection);
			} catch (Exception e) {

			}
			session.close2(0);
			return;
		}

		if (msg.getAttribute("zip") != null
				&& msg.getAttribute("zip").getValue().equals("1")) {
			// zip="1" marks the MINA session with attribute "z"; any other value leaves it
			// unmarked.
			session.getSession().setAttribute("z", "z");
		}
		String language = null;
		if (msg.getAttribute("ln") != null) {
			language = msg.getAttribute("ln").getValue();
		}
		String sessionName = UUID.randomUUID().toString();
		// The MINA session id keys ChatClient.register and the session attachment, while the
		// random sessionName is only returned as "sid".
		Long connectionId = session.getSession().getId();
		session.setAttachment(connectionId);
		ChatClient visitor = new ChatClient(connectionId, sessionName, group);
		visitor.setConnection(session);
		ChatClient.register(connectionId, visitor);
		visitor.setCountry(AppConfig.ipCountryLookup.lookupCountry(ip));
		visitor.setIp(ip);
		visitor.setUuid(uuid);
		// The version already passed the whitelist, so parsing cannot fail: "4.2" gives rating
		// 4.2f.
		visitor.setRating(Float.parseFloat(version));

		Message resp = new Message("ClientInit");
		if (language != null) {
			resp.addChild(LanguageManager.getInstance().resolveLanguage(group,
					5, language));
		}
		// For encrypted groups each visitor gets its own encoder, and its value goes out as "iem".
		if (group.isEncrypted()) {
			visitor.initEncoder();
			String key = visitor.getEncoderValue();
			resp.putAttribute("iem", key);
			log.debug("user pubkey: " + key);
		}
		resp.putAttribute("egl", "" + (group.isEnabled() ? "1" : "0"));
		resp.putAttribute("db", group.getCount() == 0 ? "0" : "1");
		// AV attributes are sent only when AV is enabled and tracking or keep-alive is on.
		if (group.getFallbackSettings().getVersionInfo().isAvEnabled()
				&& (group.isTrackingEnabled() || group.isKeepAlive())) {
			String uri = group.getStatusMessage();
			if (!uri.contains("//"))
				uri = uri.replace("rtmp:", "rtmp://"
						+ com.alsara.core.util.HostUtil.getHostName() + ":");
			resp.putAttribute("uri", uri);
			resp.putAttribute("ea", group.isTrackingEnabled() ? "1" : "0");
			resp.putAttribute("ev", group.isKeepAlive() ? "1" : "0");
			resp.putAttribute("rturi", group.getCustomLocale());
			resp.putAttribute("vw", String.valueOf(group.getSessionTimeout()));
			resp.putAttribute("vh", String.valueOf(group.getPollInterval()));
			resp.putAttribute("vf", String.valueOf(group.getMaxQueueSize()));
			resp.putAttribute("vq", String.valueOf(group.getMaxIdleTime()));
			resp.putAttribute("vb", String.valueOf(group.getMaxReconnects()));
			resp.putAttribute("max", String.valueOf(group.getMaxRetries()));
		}
		resp.putAttribute("er", "" + (group.isOpen() ? "1" : "0"));
		if (uuidGenerated) {
			resp.putAttribute("uuid", uuid);
		}
		// "v" is "1" under status 3, otherwise "0".
		if (AppConfig.getPathConfig().getVersionInfo().getStatus() == 3) {
			resp.putAttribute("v", String.valueOf(1));
		} else {
			resp.putAttribute("v", String.valueOf(0));
		}
		resp.putAttribute("sid", sessionName);
		resp.putAttribute("fpurl", group.getForgetPasswordUrl());
		resp.putAttribute("dgl", group.isDefaultGuestLogin() ? "1" : "0");
		resp.putAttribute("ecri", group.isClientVideoInvitation() ? "1" : "0");
		resp.putAttribute("hip", com.alsara.core.util.HostUtil.getHostName());
		resp.putAttribute("hpt", String.valueOf(AppConfig.httpPort));

		Message r = new Message("r");
		resp.addChild(group.getFallbackSettings().fillMessage(r,
				group.getFallbackSettings().getVersionInfo()));
		// Sent on the visitor's connection with no close, unlike the rejection path.
		visitor.getConnection().send(resp);
	}
}
