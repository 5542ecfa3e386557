package unnamed;

import java.net.InetAddress;
import java.util.UUID;

import org.apache.log4j.Logger;

import com.alsara.core.util.HostUtil;
import com.alsara.jchat.AppConfig;

public class ClientInitHandler implements MessageHandler {
  private static Logger log = Logger.getLogger(ClientInitHandler.class);

  @SuppressWarnings("unchecked")
  public final void handle(ClientSession caller, Object request) {
    Message msg = (Message) request;
    if (ConnectionLimiter.activeConnections.remove(caller) == null) { // just for the initial message
      log.warn("Error connection INIT command -- "
          + caller.getSession());
      caller.close2(0);
      return;
    }
    Message response = null;
    InetAddress address;
    String ip = "";
    if (caller.isConnected()) {
      try {
        address = caller.getRemoteAddress();
        ip = address.getHostAddress();
      } catch (Exception ex) {
        ip = "";
      }
    }
    if (ip.length() == 0) {
      return;
    }
    // -------------------- add uuid ----------------------------------------------------
    boolean uuidGenerated = false;
    String strUUID;
    if (msg.getAttribute("uuid") == null) {
      uuidGenerated = true;
      UUID uuid = UUID.randomUUID();
      strUUID = uuid.toString();
    } else {
      uuidGenerated = false;
      strUUID = msg.getAttribute("uuid").getValue();
    }
    // ----------------------------------------------------------------------------------
    ChatService group = null;
    if (msg.getAttribute("g") == null) {
      response = SettingsRegistry.serverSetting;
      log.info("Reject the connection -- no init group parameter");
    } else {
      String name = "default";
      if (AppConfig.getPathConfig().getVersionInfo().getStatus() == 3) {
        name = msg.getAttribute("g").getValue();
      }

      if (!ChatService.isRegistered(name)) {
        if (AppConfig.getPathConfig().getVersionInfo().getStatus() == 3) {
          int code = 0x00;
          if ((code = ChatServerBootstrap.startGroup(name)) != 0x00) {
            response = SettingsRegistry.newSetting(code);
            log.info("Reject the connection -- group name isn't exist -- " + name);
          }
        } else {
          ChatServerBootstrap.initChatServer();
        }
      }

      if ((group = ChatService.lookup(name)) != null) {
        response = group.checkAccess();
      }
      if (group != null && (group.hasBannedIp(ip) || group.hasBlockedHost(ip))) {
        response = SettingsRegistry.clientSetting;
        log.info("Reject the connection -- this ip is baned -- " + ip);
      }
    }
    String version = "";
    if (response == null) { // valid group, check the attributes
      if (msg.getAttribute("v") == null) {
        response = SettingsRegistry.timeoutSetting;
      } else {
        version = msg.getAttribute("v").getValue();
        if (!version.equals("5.4") && !version.equals("4.1")
            && !version.equals("4.2") && !version.equals("5.0")
            && !version.equals("5.1") && !version.equals("5.2")
            && !version.equals("5.3")) {
          response = SettingsRegistry.timeoutSetting;
          log.debug("error client version -- " + version);
        }
      }
    }
    if (response == null && group != null) {
      if (msg.getAttribute("k") == null) {
        response = SettingsRegistry.retrySetting;
        log.debug("no sitekey attribute!");
      } else {
        String key = msg.getAttribute("k").getValue();
        if (!key.equals(group.getSiteKey())) {
          response = SettingsRegistry.retrySetting;
          log.debug("error sitekey -- " + key);
        }
      }
    }
    if (response != null) {
      caller.send(response);
      caller.closeAfterFlush(0);
      return;
    }
    String loginName = null;
    if (msg.getAttribute("ln") != null) {
      loginName = msg.getAttribute("ln").getValue();
    }

    UUID sid = UUID.randomUUID();
    String strSid = sid.toString();
    caller.setAttachment(strSid);

    ChatClient client = new ChatClient(strSid, strSid, group);
    client.setCountry(AppConfig.ipCountryLookup.lookupCountry(ip));
    client.setIp(ip);
    client.setUuid(strUUID);
    client.setRating(Float.parseFloat(version));
    ChatClient.register(strSid, client);
    Message reply = new Message("ClientInit");

    if (loginName != null)
      reply
          .addChild(LanguageManager.getInstance().resolveLanguage(group,
              5, loginName));
    if (group.isEncrypted()) {
      client.initEncoder();
      String pubKey = client.getEncoderValue();
      reply.putAttribute("iem", pubKey);
      log.debug("user pubkey: " + pubKey);
    }
    reply.putAttribute("egl", group.isEnabled() ? "1" : "0");
    if (group.getFallbackSettings().getVersionInfo().isAvEnabled()
        && (group.isTrackingEnabled() || group.isKeepAlive())) {
      reply.putAttribute("uri", group.getStatusMessage());
      reply.putAttribute("ea", group.isTrackingEnabled() ? "1" : "0");
      reply.putAttribute("ev", group.isKeepAlive() ? "1" : "0");
      reply.putAttribute("rturi", group.getCustomLocale());
      reply.putAttribute("vw", String.valueOf(group.getSessionTimeout()));
      reply.putAttribute("vh", String.valueOf(group.getPollInterval()));
      reply.putAttribute("vf", String.valueOf(group.getMaxQueueSize()));
      reply.putAttribute("vq", String.valueOf(group.getMaxIdleTime()));
      reply.putAttribute("vb", String.valueOf(group.getMaxReconnects()));
      reply.putAttribute("max", String.valueOf(group.getMaxRetries()));
    }

    reply.putAttribute("er", group.isOpen() ? "1" : "0");
    reply.putAttribute("sid", strSid);
    reply.putAttribute("fpurl", group.getForgetPasswordUrl());

    reply.putAttribute("dgl", group.isDefaultGuestLogin() ? "1" : "0");
    reply.putAttribute("ecri", group.isClientVideoInvitation() ? "1" : "0");
    reply.putAttribute("hip", HostUtil.getHostIp());
    reply.putAttribute("hpt", AppConfig.primaryServerPort + "");

    if (uuidGenerated) {
      reply.putAttribute("uuid", strUUID);
    }

    Message sub = new Message("r"); // get route info

    reply.addChild(group.getFallbackSettings().fillMessage(sub,
        group.getFallbackSettings().getVersionInfo()));

    caller.send(reply);
    caller.closeAfterFlush(0);
  }
}
