/*
 * Handles an admin login request: it finds the client for the session, needs a non-empty remote
 * IP, and reads the username "u" and password "p". It checks the credentials against the service
 * first and then against the super-admin check. When the status is 0, it disconnects any session
 * that already uses this login and starts the client as an admin with its stats, country and IP.
 * It then fills the "AdminLogin" reply with admin, ticket, room and settings data. The reply is
 * sent for success and failure alike, but an exception before the send is only logged.
 */
package unnamed;

import java.net.InetAddress;

import org.apache.log4j.Logger;

import com.alsara.jchat.AppConfig;

public class AdminLoginHandler extends AbstractClientMessageHandler {
  private static Logger logger15 = Logger.getLogger(AdminLoginHandler.class);
  
  @Override
  public final void handle(unnamed.ClientSession session, Object msg) {	
	try
	{
	  Message request = (Message)msg;
	  
	  // When no client matches the session, the request is dropped and no reply is sent.
	  ChatClient client = findUser(session, msg);
	  if (client == null) {
		  return;
	  }

	  ChatService service = client.getGroupRef();
      
	  // ip stays empty when the session is disconnected or the address lookup throws, and the
	  // check below then drops the request without a reply.
	  String ip = "";
      if (session.isConnected()) {
        InetAddress remoteAddress = session.getRemoteAddress();
        try {
          ip = remoteAddress.getHostAddress();
        } catch (Exception e) {
          ip = "";
        }
      }
      
	  if (ip.length() == 0) {
		  return;
	  }
	  
      String username = request.getAttribute("u").getValue();
      String password = request.getAttribute("p").getValue();
      // Only a non-empty password is passed through encodeField, and only when the service is
      // encrypted; the trimmed result replaces the submitted value.
      if (service.isEncrypted() && !password.equals("")) {
        String plainText = client.encodeField(password);
        password = plainText.trim();
        logger15.debug("decode passwd");
      }
      boolean isMD5Password = false;
      // The md5 flag is true only when the attribute is present and exactly "1".
      if (request.getAttribute("md5") != null) {
        String md5 = request.getAttribute("md5").getValue();
        if (md5.equals("1")) {
          isMD5Password = true;
        }
      }
      
      int status = service.authenticateAdmin(username, password, isMD5Password);
      // A non-zero service status falls back to the super-admin check, and that result becomes the
      // final status.
      if (status != 0) {
        status = AppConfig.checkSuperAdmin(username, password);
      }
      
      Message responseNode = new Message("AdminLogin");
      responseNode.putAttribute("result", String.valueOf(status));
      if (status == 0) {
        /* kill any client of same login */
        ChatClient oldClient = service.findSession(username);
        if (oldClient != null) {
        	
          // The old connection gets sessionSetting as its attachment before it is killed.
          oldClient.getConnection().setAttachment(SettingsRegistry.sessionSetting);
          SettingsRegistry.killConnection(oldClient.getConnection());
        }
        ChatStats stats = service.getAdmin(username);
        // With no stored admin stats, a fresh ChatStats supplies the name, which also replaces
        // username for start() and for the log line.
        if (stats == null) {
        	stats = new ChatStats();
        }
        responseNode.putAttribute("tname", stats.getName());
        username = stats.getName();
        String country = AppConfig.ipCountryLookup.lookupCountry(ip);
        
        client.start(username, password);
        client.setStats(stats);
        client.markAdmin(true);
        client.setCountry(country);
        client.setIp(ip);
        service.putSession(client.getAttachment(), client);
        // Each build call takes the message built so far and returns the one to extend, in the
        // order admins, tickets, room members; the rooms list is added as a child of the last one.
        Message adminsXml = service.buildAdminsXml(responseNode);
        Message ticketsXml = service.buildTicketsXml(adminsXml);
        responseNode = service.buildRoomMembersXml(ticketsXml);
        responseNode.addChild(service.buildRoomsXml());
        responseNode.putAttribute("tz", String.valueOf(service.getFilter().getOffset()));
        service.getFilter();
        long serverTime = System.currentTimeMillis();
        responseNode.putAttribute("st", String.valueOf(serverTime));
        
        responseNode.putAttribute("mml", String.valueOf(service.getMaxMessageLength()));
        responseNode.putAttribute("eav", (service.getFallbackSettings().getVersionInfo().isAvEnabled() ? "1" : "0"));
        
        // "db" is "1" whenever getCount is non-zero.
        responseNode.putAttribute("db", (service.getCount() != 0 ? "1" : "0"));
        StaffSession staffSession = AppConfig.findStaffByType(0);
        if (staffSession != null) {
          responseNode.addChild(staffSession.buildAuthRequest());
        }
        // stats is non-null by this point, so the report child is always added.
        if (stats != null) {
        	
          responseNode.addChild(stats.toReport());
        }
        Message nms = new Message("r");
        String lang = service.listLanguages(0);
        responseNode.putAttribute("nms", lang);
        
        Message settingsNode = service.getFallbackSettings().fillMessage(nms, service.getFallbackSettings().getVersionInfo());
        responseNode.addChild(settingsNode);
      }
	  
      client.getConnection().send(responseNode);
      // The check uses the raw "u" value because username may have been replaced by the stats
      // name; only successful logins that fail the super-admin check are logged to the roster.
      if (status == 0 && AppConfig.checkSuperAdmin(request.getAttribute("u").getValue(), password) != 0) {
    	 
        service.roster.logEvent(client, 0);
      }
      logger15.info("admin " + username + " login -- " + status);
	} catch (Exception ex) {	
		// Each stack frame becomes "line:class|method" on its own line.
		StringBuffer sb = new StringBuffer();
        for (StackTraceElement e:ex.getStackTrace()) {
        	
        	sb.append(e.getLineNumber()+":"+e.getClassName()+"|"+e.getMethodName()+"\r\n");
        }
		logger15.error("Admin Login:"+ex+"\r\n"+sb.toString());
	}
  }
}
