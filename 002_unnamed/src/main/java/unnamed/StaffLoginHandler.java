package unnamed;

import java.net.InetAddress;
import java.util.ArrayList;

import org.apache.log4j.Logger;

import com.alsara.jchat.AppConfig;

/**
 * 
 * staff login handler
 *
 */
public class StaffLoginHandler extends AbstractClientMessageHandler {

  private static Logger log = Logger.getLogger(StaffLoginHandler.class);

  public StaffLoginHandler() {
    super();
  }

  @Override
  public final void handle(final ClientSession session, final Object message) {

    final Message request = (Message) message;
    final ChatClient client = findUser(session, message);
    if (client == null) {
      return;
    }
    final ChatService chatService = client.getGroupRef();
    final String remoteAddress;
    if (session.isConnected()) {
      final InetAddress remoteAddr = session.getRemoteAddress();
      String ip;
      try {
        ip = remoteAddr.getHostAddress();
      } catch (Exception e) {
        ip = "";
      }
      remoteAddress = ip;
    } else {
      // the session is disconnected, exit execution !!!
      remoteAddress = "";
    }
    if (remoteAddress.length() == 0) {
      return;
    }
    String userid = request.getAttribute("u").getValue();
    String passwd = request.getAttribute("p").getValue();
    if (chatService.isEncrypted() && !passwd.equals("")) {
      passwd = client.encodeField(passwd);
      passwd = passwd.trim();
      log.debug("decode passwd");
    }

    boolean digest = false;
    if (request.getAttribute("md5") != null) {
      final String v = request.getAttribute("md5").getValue();
      if (v.equals("0")) {
        digest = true;
      }
    }
    final int result = chatService.authenticateStaff(userid, passwd, digest);

    final Message response = new Message("StaffLogin");
    response.putAttribute("result", result + "");
   
    if (result == 0) { 
      // notify and drop a previous connection of the same staff
      ChatClient previous = chatService.findOnlineStaff(userid);
      if (previous != null) {
        try {
        	previous.getConnection().send(SettingsRegistry.sessionSetting);
        } catch (Exception e) {
        }
        SettingsRegistry.killConnection(previous.getConnection());
      }

      final ChatStats stats = chatService.getStaff(userid);
      
      userid = stats.getName();
      // update user name
      client.start(stats.getName(), passwd);
      response.putAttribute("tname", stats.getName());
      client.setStats(stats);
      client.markStaff(true);
      final String location = AppConfig.ipCountryLookup.lookupCountry(remoteAddress);
      client.setCountry(location);
      client.setIp(remoteAddress);
      
      response.addChild(chatService.toFolderXml());
      
      final String roomList = stats.getEntries();
      final String[] rooms = roomList.split(",");
      for (int i = 0; i < rooms.length; i++) {
        final Room room = chatService.findRoom(rooms[i]);
        if (room != null) {
          final Message r = new Message("d");
          r.putAttribute("id", room.getRoomId() + "");
          r.putAttribute("name", room.getName());
          final int ocm = chatService.getDatabase().countItems(room.getRoomId());
          r.putAttribute("ocm", ocm + "");
          if (room != null) {
            final Message visitor = room.restoreStaff(client);
            if (visitor != null) {
              r.addChild(visitor);
            }
            r.addChild(room.buildClientList().clone());
          }
          response.addChild(r);
        }
      }
      if (response.getChild("d") == null) {
        response.putAttribute("result", "14");
      }
      
      response.putAttribute("tz", chatService.getFilter().getOffset() + "");
      chatService.getFilter();
      response.putAttribute("st", System.currentTimeMillis() + "");
      response.putAttribute("mml", String.valueOf(chatService.getMaxMessageLength()));
      response.addChild(stats.toReport());
      chatService.addOnlineStaff(session.getAttachment(), client);
      chatService.roster.logEvent(client, 0);
      chatService.getDatabase().onPositionEvent(userid, chatService.getGroupId(), 1);
      response.addChild(chatService.buildRoomsXml());
      if (chatService.getFallbackSettings().getVersionInfo().isSkypeEnabled()) {
        response.putAttribute("skypeau", chatService.getAccessKey());
      }

      final Message lic = new Message("lic");
      final Message differences = chatService.getFallbackSettings()
						.fillMessage(lic,
								chatService.getFallbackSettings().getVersionInfo());
      response.addChild(differences);
      response.addChild(chatService.getSettings().buildReport());
      response.putAttribute("nms", chatService.listLanguages(0));
    }
    client.getConnection().send(response);
    log.info("staff userid login " + result);
    if (result == 0) {
      chatService.broadcastToOnline(chatService.buildStaffListXml(null, true));
      if (!chatService.isDcEnabled()) {
        return;
      }
      final String strGroups = client.getStats().getEntries();
      final String[] groups = strGroups.split(",");
      final ArrayList titles = new ArrayList();
      for (int i = 0; i < groups.length; i++) {
        titles.add(groups[i].trim());
      }

      Message addDc = new Message("AddDC");
      final HandlerRegistry[] dcms = chatService.getWidgets();

      log.info("[pre delete]:staff userid: "+ userid+ ";dcContrainder:" + String.valueOf(dcms.length));
      int dcCount = 0;
      boolean batchSent = false;
      // for each client managers
      for (int i = 0; i < dcms.length; i++) {
        final HandlerRegistry dcmw = dcms[i];
        final ChatSession[] dcs = dcmw.getHandlers();

        // for each client in current client manager, sent in batches
        for (int j = 0; j < dcs.length; j++) {
          final ChatSession dc = dcs[j];
          if (titles.contains(dc.getTitle())) {
            dcCount++;
            addDc.addChild(dc.toXml());
            batchSent = false;
            if ((dcCount > 0 && dcCount % 25 == 0) || dcCount == dcs.length) {
              client.getConnection().send(addDc);
              addDc = new Message("AddDC");
              batchSent = true;
            }
          }
        }
      }
      log.info("[pre delete]:staff userid: "+ userid + ";dcCount:" + String.valueOf(dcCount) +
          " ;DaemonClient.size:" + ChatSession.count());
      if (!batchSent && dcCount > 0) {
        client.getConnection().send(addDc);
      }
      final Message erdc = new Message("ERDC");
      client.getConnection().send(erdc);
    }
  }
}
