/*
 * Applies a server-settings message sent by an admin client to that client's group and persists
 * it. The single handle method checks the sender, then reads the message's children in a fixed
 * order, copying each value into the group's setters. Along the way it may build and test a new
 * database connection pool, broadcast audio/video settings, rebuild the group's monitor listeners
 * and save the message as XML. It then stores the message through the group's transcript manager.
 * A reply carrying 0 or 1 goes back to the sender, and the group is destroyed when a saved change
 * toggled message encryption.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.logicalcobwebs.proxool.ProxoolFacade;

import com.alsara.jchat.AppConfig;
import com.alsara.core.util.XmlUtil;

public class ServerConfigApplier extends AbstractClientMessageHandler
{
  private static final Logger log = Logger.getLogger(ServerConfigApplier.class);

  /**
   * Returns silently, sending no reply, when the sender is unknown, is not an admin, or is blocked
   * by the reserved-name check. Most children read below are dereferenced without a null check, so
   * the message must contain them. Only time-zone, the optional module blocks and a few others may
   * be absent.
   */
  @Override
  public final void handle(ClientSession session, Object message)
  {
    Message msg = (Message)message;
    ChatClient chatClient = findUser(session, message);
    if (chatClient == null)
      return;

    if (!chatClient.isAdmin())
      return;

    // When the path config is a PolicyRequestHandler, only admins whose user id is a reserved name
    // may apply settings.
    if (((AppConfig.getPathConfig() instanceof PolicyRequestHandler)) && (!AppConfig.isReservedName(chatClient.getUserId())))
    {
      return;
    }

    // dbError records a failed database switch and forces reply code 1. encryptChanged decides
    // whether the group is destroyed after a successful save.
    boolean dbError = false;
    boolean encryptChanged = false;

    ChatService group = chatClient.getGroupRef();
    group.setAdminEmail(msg.getChild("admin-email").getValue());
    if (msg.getChild("admin-email").getAttribute("log-email") != null) {
      group.setReportPath(
        msg.getChild("admin-email").getAttribute("log-email").getValue());
    }
    group.setEnabled(
      msg.getChild("enable-guest-login").getValue().equalsIgnoreCase("on"));

    // The database choice is only honoured when the version info allows integrated databases.
    // Otherwise the count is 0 and a fresh TranscriptManager is installed unconditionally.
    if (group.getFallbackSettings().getVersionInfo().isDatabaseIntegrated()) {
      String dbName = msg.getChild("integrated-other-database").getValue();
      String authUrl = "";
      // NONE and URL need no pool and leave the current session manager and database untouched.
      // URL also stores the auth-url value as the group prefix.
      if (dbName.equalsIgnoreCase("NONE")) {
        group.setCount(0);
      }
      else if (dbName.equalsIgnoreCase("URL")) {
        group.setCount(4);
        authUrl = msg.getChild("auth-url").getValue();
        group.setPrefix(authUrl);
      }
      else
      {
        PoolConfig conf = null;
        boolean connOK = false;

        // Each named database type sets its own count and reads the pool settings from
        // etc/database/<groupName>_<Type>.xml.
        if (dbName.equalsIgnoreCase("mysql")) {
          group.setCount(1);
          conf = new DatabaseConfigLoader3();
          conf.setConfigFile(
            "etc" + AppConfig.fileSeparator + "database" + AppConfig.fileSeparator + 
            group.getGroupName() + "_Mysql.xml");
        }
        else if (dbName.equalsIgnoreCase("oracle")) {
          group.setCount(2);
          conf = new OracleDbConfig();
          conf.setConfigFile(
            "etc" + AppConfig.fileSeparator + "database" + AppConfig.fileSeparator + 
            group.getGroupName() + "_Oracle.xml");
        }
        else if (dbName.equalsIgnoreCase("common")) {
          group.setCount(3);
          conf = new JdbcAuthConfig();
          conf.setConfigFile(
            "etc" + AppConfig.fileSeparator + "database" + AppConfig.fileSeparator + 
            group.getGroupName() + "_CommonDB.xml");
        }
        else if (dbName.equalsIgnoreCase("odbc")) {
          group.setCount(5);
          conf = new OdbcDbConfig();
          conf.setConfigFile(
            "etc" + AppConfig.fileSeparator + "database" + AppConfig.fileSeparator + 
            group.getGroupName() + "_ODBC.xml");
        }
        // A random int is appended to the pool's root path, so a new pool gets an alias distinct
        // from the previous pool's. The previous pool is still open when the new one is created
        // and is removed by its own root path.
        Random rand = new Random();
        conf.setRootPath("livehelp_" + group.getGroupName() + rand.nextInt());
        try {
          conf.loadConfig();
          ProxoolConnector pool = DbPoolFactory.createPool(conf);
          // The session manager is swapped only after a successful test connection; a new pool
          // that fails it is removed, and the previous one is kept.
          connOK = pool.testConnection();
          if (connOK) {
            // Drop the previous connection pool before switching to the new one
            if (group.getSessionManager() != null)
            {
              PoolConfig preConf = group.getSessionManager().getConfig();
              ProxoolFacade.removeConnectionPool(preConf.getRootPath());
            }
            group.setSessionManager(pool);
          }
          else {
            ProxoolFacade.removeConnectionPool(conf.getRootPath());
          }
        }
        catch (Exception e) {
          connOK = false;
        }

        // If the connection fails, dbError is set, the transcript manager is left unchanged and the
        // reply carries 1.
        if (connOK)
          group.setDatabase(new TranscriptManager(group));
        else {
          dbError = true;
        }
      }
    } else {
      group.setCount(0);
      group.setDatabase(new TranscriptManager(group));
    }

    group.setTimeoutMinutes(
      Integer.parseInt(msg.getChild("kick-ban-timeout").getValue()));

    // The offset is clamped to the range -12 to 13 and turned into a zone label. For example, -15
    // becomes -12 and "GMT-12", 5 gives "GMT+5", and 0 stays "GMT".
    if (msg.getChild("time-zone") != null) {
      int timeZone = Integer.parseInt(msg.getChild("time-zone").getValue());
      if (timeZone < -12)
        timeZone = -12;
      else if (timeZone > 13) {
        timeZone = 13;
      }

      String zone = "GMT";
      if (timeZone < 0)
        zone = zone + timeZone;
      else if (timeZone > 0) {
        zone = zone + "+" + timeZone;
      }
      group.setFilter(new TimeZoneFormatter(timeZone, zone));
    }

    String liveStatusFile = msg.getChild("live-status-file").getValue();
    // The live status file is read as utf-8 unless a char-set attribute is given.
    String charSet = "utf-8";
    if (msg.getChild("live-status-file").getAttribute("char-set") != null)
    {
      charSet = msg.getChild("live-status-file").getAttribute("char-set")
        .getValue();
    }
    group.setLiveStatusPath(liveStatusFile);
    group.setInputEncoding(charSet);

    boolean encrypt = msg.getChild("encrypt-message").getAttribute("enable")
      .getValue().equalsIgnoreCase("On");

    // Only a real change of the encryption flag is recorded, so re-sending the same value does not
    // trigger the destroy at the end.
    if (encrypt != group.isEncrypted()) {
      encryptChanged = true;
      group.setEncrypted(encrypt);
    }
    group.setRecordsPerPage(
      Integer.parseInt(msg.getChild("record-per-page").getValue()));

    // These are the audio/video defaults used when the flashcom-audio-video element or one of its
    // attributes is missing: 120x120, 8 fps, quality 90, bandwidth and max 0.
    boolean flashcomVideo = false;
    boolean flashcomAudio = false;
    String public_uri = "rtmp:/examplechat_default";
    String rtmptURI = "";
    int width = 120;
    int height = 120;
    int fps = 8;
    int quality = 90;
    int bandwidth = 0;
    int max = 0;

    Message modules = msg.getChild("Modules");
    Message flash = modules.getChild("flashcom-audio-video");
    if (flash != null) {
      if (flash.getAttribute("targetURI") != null)
        public_uri = flash.getAttribute("targetURI").getValue();
      if (flash.getAttribute("video") != null) {
        flashcomVideo = flash.getAttribute("video").getValue().equalsIgnoreCase(
          "on");
      }
      if (flash.getAttribute("audio") != null) {
        flashcomAudio = flash.getAttribute("audio").getValue().equalsIgnoreCase(
          "on");
      }
      if (flash.getAttribute("rtmptURI") != null) {
        rtmptURI = flash.getAttribute("rtmptURI").getValue();
      }

      if (flash.getAttribute("width") != null)
        width = Integer.parseInt(flash.getAttribute("width").getValue());

      if (flash.getAttribute("height") != null)
        height = Integer.parseInt(flash.getAttribute("height").getValue());

      if (flash.getAttribute("fps") != null)
        fps = Integer.parseInt(flash.getAttribute("fps").getValue());

      if (flash.getAttribute("quality") != null)
        quality = Integer.parseInt(flash.getAttribute("quality").getValue());

      if (flash.getAttribute("bandwidth") != null)
        bandwidth = Integer.parseInt(flash.getAttribute("bandwidth").getValue());

      if (flash.getAttribute("max") != null)
        max = Integer.parseInt(flash.getAttribute("max").getValue());
    }
    // Without the AV license, turning video or audio on only logs a warning, and none of the AV
    // values below are stored. With both flags off, the values are stored even without the
    // license.
    if ((!group.getFallbackSettings().getVersionInfo().isAvEnabled()) && (
      (flashcomVideo) || (flashcomAudio))) {
      System.out
        .println("Warning: You don't have the flashcom-audio-video module license to set flashcom-audio-video to \"On\" --  " + 
        group.getGroupName() + ".xml");

      log.warn(
        "You don't have the flashcom-audio-video module license, can' set flashcom-audio-video to \"on\"");
    }
    else {
      // Clients are notified only when the audio or video flag differs from the stored one.
      // Changing only the URI or size is stored without a broadcast.
      boolean propertyChanged = (group.isTrackingEnabled() != flashcomAudio) || (group.isKeepAlive() != flashcomVideo);

      if (propertyChanged) {
        Message propertiesMsg = new Message("AVSettings");
        propertiesMsg.putAttribute("uri", public_uri);
        propertiesMsg.putAttribute("ev", flashcomVideo ? "1" : "0");
        propertiesMsg.putAttribute("ea", flashcomAudio ? "1" : "0");
        propertiesMsg.putAttribute("rturi", rtmptURI);
        propertiesMsg.putAttribute("vw", String.valueOf(width));
        propertiesMsg.putAttribute("vh", String.valueOf(height));
        propertiesMsg.putAttribute("vf", String.valueOf(fps));
        propertiesMsg.putAttribute("vq", String.valueOf(quality));
        propertiesMsg.putAttribute("vb", String.valueOf(bandwidth));
        propertiesMsg.putAttribute("max", String.valueOf(max));

        group.broadcastToOnline(propertiesMsg);
        group.broadcastToVisitors(propertiesMsg);
      }
      // The parsed AV values are kept in these group fields: the URI, the video flag, the audio
      // flag, the rtmpt URI, width, height, fps, quality, bandwidth and max.
      group.setStatusMessage(public_uri);
      group.setKeepAlive(flashcomVideo);
      group.setTrackingEnabled(flashcomAudio);
      group.setCustomLocale(rtmptURI);
      group.setSessionTimeout(width);
      group.setPollInterval(height);
      group.setMaxQueueSize(fps);
      group.setMaxIdleTime(quality);
      group.setMaxReconnects(bandwidth);
      group.setMaxRetries(max);
    }

    group.setOpen(
      msg.getChild("rank").getAttribute("enable").getValue()
      .equalsIgnoreCase("On"));

    group.setDcEnabled(
      msg.getChild("dc").getAttribute("enable").getValue()
      .equalsIgnoreCase("On"));

    Message monitorMsg = msg.getChild("msn-monitor");
    // Names must be collected before clearListeners, because afterwards listenerNames would no
    // longer list the old monitors. The check is a substring search on one string, so a name
    // contained in an existing name also counts as existing.
    List buckets = monitorMsg.getChildren();
    String bucketName = group.listenerNames();
    // Collect monitor names that are not registered yet
    List nonExistNames = new ArrayList();
    for (Iterator i = buckets.iterator(); i.hasNext(); ) {
      Message nameMessage = (Message)i.next();
      if (bucketName.indexOf(nameMessage.getValue()) == -1) {
        nonExistNames.add(nameMessage);
      }
    }
    // The listeners and the rooms of the staff session of type 0 are rebuilt from scratch, one
    // TranscriptBucket per monitor child, in message order.
    group.clearListeners();
    AppConfig.findStaffByType(0).clearRooms();

    for (int j = 0; j < buckets.size(); j++) {
      Message monitorName = (Message)buckets.get(j);
      String bucketNamex = monitorName.getValue();
      TranscriptBucket bucket = new TranscriptBucket(bucketNamex, true, 
        group);

      group.addListener(bucket);
      AppConfig.findStaffByType(0).addRoom(bucket);
    }

    group.setForgetPasswordUrl(msg.getChild("forget-password-url").getValue());
    group.setDefaultGuestLogin(
      msg.getChild("default-guest-login").getValue().equalsIgnoreCase("On"));

    if (msg.getChild("default-operator-skin") != null) {
      Integer.parseInt(msg.getChild("default-operator-skin").getValue());
    }

    if (msg.getChild("max-message-length") != null) {
      int size = Integer.parseInt(msg.getChild("max-message-length")
        .getValue());
      group.setMaxMessageLength(size);
    }

    // BroadcastItem.enabled is a static flag, so the advertisement setting applies beyond this
    // group. It is true only when display equals "1".
    if (group.getFallbackSettings().getVersionInfo().isAdEnabled()) {
      Message ads = msg.getChild("advertisement");
      BroadcastItem.enabled = ads.getAttribute("display").getValue()
        .equals("1");
    }

    if ((group.getFallbackSettings().getVersionInfo().isSkypeEnabled()) && 
      (msg.getChild("skype-account") != null)) {
      Message skypeAccount = msg.getChild("skype-account");
      group.setAccessKey(skypeAccount.getValue());
    }

    if ((group.getFallbackSettings().getVersionInfo().isFileTransferEnabled()) && 
      (msg.getChild("file-transfer") != null)) {
      Message fileTransfer = msg.getChild("file-transfer");
      String uploadUrl = fileTransfer.getAttribute("ul").getValue();
      String downloadUrl = fileTransfer.getAttribute("dl").getValue();
      // A null or empty URL is normalised to an empty string. A missing eb, max, pm or ext
      // attribute is not handled.
      if ((uploadUrl == null) || (uploadUrl.length() == 0)) {
        uploadUrl = "";
      }
      if ((downloadUrl == null) || (downloadUrl.length() == 0)) {
        downloadUrl = "";
      }
      FileTransferSettings fsets = new FileTransferSettings(fileTransfer
        .getAttribute("eb").getValue().equals("1"), uploadUrl, 
        downloadUrl, Integer.parseInt(fileTransfer.getAttribute("max").getValue()), 
        fileTransfer.getAttribute("pm").getValue(), 
        fileTransfer.getAttribute("ext").getValue());
      group.setSettings(fsets);
    }

    if (msg.getChild("enable-client-video-invitation") != null)
    {
      boolean clientVideoInvitation = Boolean.valueOf(
        msg.getChild("enable-client-video-invitation").getValue().equalsIgnoreCase("On"))
        .booleanValue();
      group.setClientVideoInvitation(clientVideoInvitation);
    }

    if (msg.getChild("Rate") != null) {
      Message rateMsg = msg.getChild("Rate");
      LimitedText ban = new LimitedText(rateMsg.getAttribute("e").getValue().equals("1"), rateMsg.getAttribute("email").getValue(), 
        Integer.parseInt(rateMsg.getAttribute("score").getValue()));

      group.setBanConfig(ban);
    }

    // A clone renamed to Group is encoded, so the message passed to onMessage below keeps its
    // original name. The server.xml file is written only when the version info status is not 3,
    // but group.document is replaced either way.
    Message cloneMsg = msg.clone();
    cloneMsg.setName("Group");
    Document doc = Services.getInstance().getCodec().toDocument(cloneMsg);
    if (AppConfig.getPathConfig().getVersionInfo().getStatus() != 3) {
      XmlUtil.save(doc, AppConfig.groupsPath + AppConfig.fileSeparator + 
        group.getGroupName() + AppConfig.fileSeparator + 
        "server.xml");
    }

    group.document = doc;

    // The result is 0 only when the transcript manager reports the message saved. Newly added
    // monitors are announced only in that case.
    boolean isSaved = group.getDatabase().onMessage(group.getGroupId(), msg);
    // 0 means the database save succeeded and 1 means it failed; the reply also carries 1 when the
    // group's own user database could not be connected.
    byte result = 1;

    if (isSaved) {
      result = 0;
      StaffSession staffSession = AppConfig.findStaffByType(0);
      // Announce newly added monitor accounts
      if ((staffSession != null) && (nonExistNames.size() > 0)) {
        for (Iterator i = nonExistNames.iterator(); i.hasNext(); ) {
          Message nameMessage = (Message)i.next();
          String bucketNamex = nameMessage.getValue();

          String msgr = bucketNamex;
          StaffSession session2 = staffSession;

          int online = 0;

          // Each new monitor name is announced to the staff session of type 0 with its type,
          // account and an online count of 0.
          Message notifyMsg = new Message("AM");
          notifyMsg.putAttribute("msgr", msgr);
          notifyMsg.putAttribute("t", session2.getType() + "");
          notifyMsg.putAttribute("a", session2.getAccount());
          notifyMsg.putAttribute("r", online + "");
          session2.send(notifyMsg);
        }
      }

    }

    // The reply reuses the incoming message name, and a database connection failure overrides a
    // successful save. For example, a saved message with a failed pool still replies r=1.
    Message operMsg = new Message(msg.getName());
    operMsg.putAttribute("r", "" + (dbError ? 1 : result));
    chatClient.getConnection().send(operMsg);
    // The group is destroyed only after the reply is sent, and only when the save succeeded and
    // encryption was toggled.
    if ((result == 0) && (encryptChanged))
      group.destroy();
  }
}
