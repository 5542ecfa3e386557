/*
 * A null response means the connection is still accepted. Each check runs only while response is
 * null, so the first failing check picks the setting message that is sent before closing.
 * Surviving connections become ChatClients, keyed by their IoSession id and stored as the session
 * attachment. Later handlers such as DelDcHandler use that attachment to find their chat session.
 */
package unnamed;

import java.util.UUID;

import org.apache.log4j.Logger;

import com.alsara.core.util.HostUtil;
import com.alsara.jchat.AppConfig;

/**
 * Handles the init command. It checks the group, client version, site key and session limits, then
 * either sends a setting message and closes the session, or registers a new client and replies
 * with the request's name: "StaffInit", or "AdminInit" for an admin (whose "lv" is the admin
 * language version).
 */
public class InitCommandHandler implements MessageHandler {

//	initialize command request
	private static Logger logger = Logger.getLogger(InitCommandHandler.class);
	public final void handle(ClientSession session, Object msg) {

		ChatClient usr = null;

		Message request = (Message) msg;
		
		// Removing the entry both checks that the session was pending and consumes it, so a second
		// init on the same session finds nothing and is closed.
		if (ConnectionLimiter.activeConnections.remove(session) == null) {

            logger.warn(new StringBuilder("Error connection INIT command -- ").append(session.getSession()).toString());
            session.close2(0);
            return;
        }
		
		ChatService group = null;
		String groupName = "";
		Message response = null;
		
//		resolve the chat group named by the init request
		if ( request.getAttribute("g") == null ) {
			response = SettingsRegistry.serverSetting;
			logger.info("Reject the connection -- no init group parameter");
		} else {
			
			// The request's "g" must be present, but its value is used only when the version
			// status is 3. Otherwise every client joins "default".
			groupName = "default";
			if ( AppConfig.getPathConfig().getVersionInfo().getStatus() == 3 ) {
				groupName = request.getAttribute("g").getValue();
			}

			// For an unregistered group, status 3 tries to start it, and a nonzero code becomes
			// the reply setting. Other statuses initialise the chat server instead. lookup may
			// still return null.
			if ( !ChatService.isRegistered(groupName) ) {
				
				if ( AppConfig.getPathConfig().getVersionInfo().getStatus() == 3 ) {
					
					int code = ChatServerBootstrap.startGroup(groupName);
					if ( code != 0 ) {
						response = SettingsRegistry.newSetting(code);
						logger.info("Reject the connection -- group name isn't exist -- "+groupName);
					}
					
				} else {
					ChatServerBootstrap.initChatServer();
				}
			} 
			group = ChatService.lookup(groupName);
			if ( group != null ) {
				// A null from checkAccess leaves the connection accepted.
				response = group.checkAccess();
			}
		}

		
		if ( response == null ) {
			// A missing "v", or one outside the listed client versions, is answered with the
			// timeout setting.
			if  ( request.getAttribute("v") == null ) {
				response = SettingsRegistry.timeoutSetting;
			} else {
				String cv = request.getAttribute("v").getValue();
				if ( 	!cv.equals("5.4") 	&&
						!cv.equals("4.1")	&&
						!cv.equals("4.2") 	&&
						!cv.equals("5.0") 	&&
						!cv.equals("5.1") 	&&
						!cv.equals("5.2") 	&&
						!cv.equals("5.3") 		) {
					response = SettingsRegistry.timeoutSetting;
					logger.debug("error client version -- "+cv);
				}
			}
		}
			
		if ( response == null ) {
			// A missing or mismatching "k" is answered with the retry setting.
			if ( request.getAttribute("k") == null ) {
				response = SettingsRegistry.retrySetting;
				logger.debug("no sitekey attribute!");
			} else {
				String sitekey = request.getAttribute("k").getValue();
				//sitekey为什么取自description??
				String descript = group.getSiteKey();
				if ( !sitekey.equals(descript) ) {
					response = SettingsRegistry.retrySetting;
					logger.debug("error sitekey -- "+sitekey);
				}
			}
		}

		
//		check whether the number of connection for chat group equals to maximum
		int maxCount = 0;
		int onCount = 0;
		if ( response == null ) {
			maxCount = group.getFallbackSettings().getVersionInfo().getMaxSeats();

			// A maxSeats of zero or less means no limit. Example: with max 10 and 10 online, 10 >=
			// 10 rejects with the ping setting.
			if ( maxCount > 0 ) {
				onCount = group.getOnlineCount();
				if ( onCount >= maxCount ) {
					response = SettingsRegistry.pingSetting;
				}
			}
		}
		if ( AppConfig.getPathConfig() instanceof AuthSession ) {
//			check whether the number of connection for each chat group exceeds the maximum
			if ( response == null ) {
				// This second check uses > rather than >=, so with max 10 it rejects only at 11 or
				// more online. That state is already caught above whenever that check ran.
				if ( group != null ) {
					maxCount = group.getFallbackSettings().getVersionInfo().getMaxSeats();
					if ( maxCount > 0 ) {
						onCount = group.getOnlineCount();
						if ( onCount > maxCount ) {
							response = SettingsRegistry.pingSetting;
						}
					}
				}
			}
		}
		
		String pk = "";
		if ( response != null ) {
			// Send failures are ignored so that close2 always runs for a rejected connection.
			try {
				session.send(response);
			} catch ( Exception ex ){}
			session.close2(0);
		} else {

			// Each accepted client gets a random UUID as its name. The IoSession id serves both as
			// the attachment and as the registry key.
			String username = UUID.randomUUID().toString();
			Long uid = session.getSession().getId();
			session.setAttachment(uid);
			usr = new ChatClient(uid, username, group);
			usr.setConnection(session);
			ChatClient.register(uid, usr);
			
			Message init = new Message(request.getName());

			// initEncoder must run before getEncoderValue, whose result is sent as "iem".
			if ( group.isEncrypted() ) {
				usr.initEncoder();
				pk = usr.getEncoderValue();
				init.putAttribute("iem", pk);
				logger.debug("user pubkey: "+pk);
			}

			if ( group.getFallbackSettings().getVersionInfo().isAvEnabled() ) {
				// These group settings are sent only when the version allows them and tracking or
				// keep-alive is on, each flag as "1" or "0".
				if ( 	group.isTrackingEnabled() || group.isKeepAlive() ) {
					init.putAttribute("uri", group.getStatusMessage());
					String str = group.isTrackingEnabled() ? "1" : "0";
					init.putAttribute("ea", str);
					str = group.isKeepAlive() ? "1" : "0";
					init.putAttribute("ev", str);
					init.putAttribute("rturi", group.getCustomLocale());
					init.putAttribute("vw", String.valueOf(group.getSessionTimeout()));
					init.putAttribute("vh", String.valueOf(group.getPollInterval()));
					init.putAttribute("vf", String.valueOf(group.getMaxQueueSize()));
					init.putAttribute("vq", String.valueOf(group.getMaxIdleTime()));
					init.putAttribute("vb", String.valueOf(group.getMaxReconnects()));
					init.putAttribute("max", String.valueOf(group.getMaxRetries()));
				}
			}
			
			// These attributes go in every accepted reply, whatever the request carried.
			String str = group.isDcEnabled() ? "1" : "0";
			init.putAttribute("edc", str);
			init.putAttribute("v", "5.4");
			init.putAttribute("mnv", "20120104");
			init.putAttribute("hip", HostUtil.getHostIp());
			init.putAttribute("hpt", String.valueOf(AppConfig.primaryServerPort));
			
			if ( request.getAttribute("ln") != null ) {
				String ln = request.getAttribute("ln").getValue();
				// Without "ln", no "lv" is sent. Any request name other than "AdminInit" gets the
				// operator version.
				init.putAttribute("lv", request.getName().equals("AdminInit") ? LanguageManager.getInstance().getAdminVersion(group, ln) : LanguageManager.getInstance().getOperatorVersion(group, ln));
			}
			
			usr.getConnection().send(init);
		}
	}

}
