/*
 * Handles a connection's init message. The session is admitted only if it was still pending. A
 * group is then chosen and started if needed, and the group, client version and site key checks
 * run; any failed check picks a reject setting that is sent before the session is closed. An
 * admitted session with a room id becomes a ChatSession, which is registered per unid in its group
 * and in the global ChatSession table, may receive language text, and is announced to online
 * staff.
 */
package unnamed;

import java.net.InetAddress;
import java.util.UUID;

import com.alsara.jchat.AppConfig;
import org.apache.log4j.Logger;

public class DcInitHandler implements MessageHandler
{
	private static Logger logger = Logger.getLogger(DcInitHandler.class);

	public final void handle(ClientSession session, Object object)
	{
		Message e = (Message)object;
		// Removing the session from the pending table also takes it out of the idle checks that
		// MonitorThread runs over that table's values; a second init for the same session finds
		// nothing to remove and is closed.
		if(ConnectionLimiter.activeConnections.remove(session) == null)
		{
			logger.warn("Error connection INIT command -- " + session.getSession());
			session.close2(0);
			return;
		}

		InetAddress inetAddress = null;
		String ip = "";
		try
		{
			inetAddress = session.getRemoteAddress();
			ip = inetAddress.getHostAddress();
		}
		catch (Exception e1) {
			ip ="";
		}
		
		if(ip == null) ip = "";
		// Without a readable remote address the handler returns with no reply and without closing
		// the session.
		if (ip.length() == 0) return;
		
		Message rejectSetting = null;
		ChatService group = null;
		String groupName;

		// g: the group name to join
		if(e.getAttribute("g") == null)
		{
			rejectSetting = SettingsRegistry.serverSetting;
			logger.info("Reject the connection -- no init group parameter");
		}
		else{
			// The requested name is used only when the version status equals 3; any other status
			// maps every connection to "default", which is initialised through initChatServer
			// instead of being started by name.
			if(AppConfig.getPathConfig().getVersionInfo().getStatus() == 3)
				groupName = e.getAttribute("g").getValue();
			else
				groupName = "default";
			logger.debug("DCinit groupName:" + groupName);
			if(!ChatService.isRegistered(groupName))
			{
				if(AppConfig.getPathConfig().getVersionInfo().getStatus() == 3)
				{
					int rs;
					// try to start the group
					if((rs = ChatServerBootstrap.startGroup(groupName)) != 0)
					{
						// A nonzero result from startGroup selects the matching reject setting.
						rejectSetting = SettingsRegistry.newSetting(rs);
						logger.info("Reject the connection -- group name isn't exist -- " + groupName);
					}
				}
				else
				{
					logger.debug("DCinit initGroupStart");
					ChatServerBootstrap.initChatServer();
				}
			}

			// When lookup returns null, the access, DC and ban checks here and the site key check
			// below are all skipped.
			group = ChatService.lookup(groupName);
			if (group!=null){
				rejectSetting = group.checkAccess();

				if(!group.isDcEnabled())
				{
					rejectSetting = SettingsRegistry.queueSetting;
					group.log.info("Reject the connection -- dc isn't enabled -- ");
				}
				else if(group.isIpBanned(inetAddress) || group.isHostBanned(inetAddress))
				{
					rejectSetting = SettingsRegistry.clientSetting;
					group.log.info("Reject the connection -- this ip is baned -- " + ip);
				}
				else if(group.getFixedCount() > 0)
				{
					inetAddress.getHostAddress();
				}
			}
		}
		// version: client version
		if(rejectSetting == null)
		{
			if(e.getAttribute("v") == null)
			{
				rejectSetting = SettingsRegistry.timeoutSetting;
			}
			else
			{
				String version = e.getAttribute("v").getValue();
				// Versions are matched as exact strings, so only 4.1, 4.2 and 5.0 through 5.4
				// pass; "5.4.0" gets the timeout setting.
				if(!version.equals("5.4") && !version.equals("4.1") && !version.equals("4.2")
						&& !version.equals("5.0") && !version.equals("5.1") && !version.equals("5.2") && !version.equals("5.3"))
				{
					rejectSetting = SettingsRegistry.timeoutSetting;
					logger.debug("error client version -- " + version);
				}
			}
		}

		// k: client site key
		if(rejectSetting == null && group != null)
		{
			if(e.getAttribute("k") == null)
			{
				rejectSetting = SettingsRegistry.retrySetting;
				logger.debug("no sitekey attribute!");
			}
			else
			{
				String skey = e.getAttribute("k").getValue();
				if(!skey.equals(group.getSiteKey()))
				{
					rejectSetting = SettingsRegistry.retrySetting;
					logger.debug("error sitekey -- " + skey);
				}
			}
		}

		if(rejectSetting != null)
		{
			// A failed send is ignored so that the close below still runs.
			try
			{
				session.send(rejectSetting);
			}
			catch (Exception e1)
			{
			}
			session.close2(0);
			return;
		}
		//login
		String language = "";
		String visitorName = "";
		String unid = "";
		String roomId = "";
		String sessionId = "";
		String referrer = "";
		if(e.getAttribute("l") != null){
			language = e.getAttribute("l").getValue();//language
		}
		if(e.getAttribute("n") != null)
		{
			visitorName = e.getAttribute("n").getValue();//name
		}
		Long connectionId = null;
		// Without rid nothing is registered, and the session is neither answered nor closed; the
		// else branch only logs.
		if(e.getAttribute("rid") != null){
			roomId = e.getAttribute("rid").getValue();
			if(e.getAttribute("ref") != null){
				referrer = e.getAttribute("ref").getValue();
			}
			if(e.getAttribute("unid") != null){
				unid = e.getAttribute("unid").getValue();
			}
			sessionId = UUID.randomUUID().toString();
			// The connection id becomes the session attachment, and ChatSession.register below
			// reads it back as its key.
			connectionId = session.getSession().getId();
			session.setAttachment(connectionId);
			ChatSession s = new ChatSession(connectionId, sessionId, group);
			s.setRequest(session);
			s.setUnid(unid);
			s.setLanguage(language);
			s.setReferrer(referrer);
			
			// Only the exact value "1" marks the session ready, which later decides whether
			// sendStatus follows the language message.
			if(e.getAttribute("dr") != null && e.getAttribute("dr").getValue().equals("1"))
			{
				s.markReady(true);
			}
			
			if(ip == null) ip = "";
			if (ip.length() == 0) return;

			String country = AppConfig.ipCountryLookup.lookupCountry(ip);
			// A lookup with no result is stored as "Unknown".
			if(country == null) country = "Unknown";

			s.setCountry(country);
			s.setIp(ip);
			s.setStatus(1);
			s.setTitle(roomId);
			s.setVisitorName(visitorName);


			HandlerRegistry usermap = group.getWidget(unid);
			if(usermap == null)
			{
				// The registry is fetched again under the group's listener lock, so two inits with
				// the same unid can't each create one and overwrite the other's.
				synchronized(group.getListenerLock())
				{
					usermap = group.getWidget(unid);
					if(usermap == null)
					{
						usermap = new HandlerRegistry();
						usermap.lowerCaseName();
						group.putWidget(unid, usermap);
					}
				}
			}
			usermap.register(sessionId, s);
			ChatSession.register((Long)session.getAttachment(), s);
			
			//send languageMsg
			if(e.getAttribute("ln") != null){				
				String serverLanguage = e.getAttribute("ln").getValue();
				Message languageMsg = LanguageManager.getInstance().resolveLanguage(group,
						4, serverLanguage);

				Message initlangMsg = new Message("initlanguage");
				initlangMsg.addChild(languageMsg);
				try {					
					s.send(initlangMsg);
					if(s.isReady()){
						s.sendStatus();
					}
				}
				catch (Exception e1){
					logger.debug("send to DameonClients error");
				}
			}
			//user presence
			Message sendadd = new Message("AddDC");
			sendadd.addChild(s.toXml());
			// A staff member gets AddDC only if one trimmed, comma-separated entry equals the room
			// id; for example, entries "a, b" match rid "b". An empty room id sends to every
			// online staff member.
			ChatClient[] clients = group.getOnlineStaffArray();
			for(int i = 0; i < clients.length; i++)
			{
				if(!roomId.equals("")){
					String[] roomIds = clients[i].getStats().getEntries().split(","); 
					boolean sendflag = false;
					for(int j = 0; j < roomIds.length; j++)
					{
						if(roomIds[j].trim().equals(roomId)){
							sendflag = true;
							break;
						}
					}
					if(sendflag)
						clients[i].getConnection().send(sendadd);
				}else{
					clients[i].getConnection().send(sendadd);
				}
			}
		}else{
			logger.debug("error roomID -- "+roomId);
		}
	}
}
