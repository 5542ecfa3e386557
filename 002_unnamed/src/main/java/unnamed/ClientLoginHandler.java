package unnamed;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;

import org.apache.log4j.Logger;

public class ClientLoginHandler extends AbstractClientMessageHandler {
  private static SimpleDateFormat dateFormat = new SimpleDateFormat(
      "yyyy-MM-dd");
  private static final Logger log = Logger.getLogger(ClientLoginHandler.class);

  @Override
  public final void handle(ClientSession caller, Object request) {
    Message message = (Message) request;
    ChatClient client;
    if ((client = findUser(caller, request)) == null) {
      return;
    }
    ChatService group = client.getGroupRef();

    String password = "";
    String userName = "";
    boolean inputMd5 = false;
    new EmptyLoginContext();
    if (message.getAttribute("u") != null
        && message.getAttribute("u").getValue().length() != 0) {
      userName = message.getAttribute("u").getValue();
    } else {
      userName = group.generateUniqueName("guest");
    }
    if (message.getAttribute("p") != null) {
      password = message.getAttribute("p").getValue();
      if (group.isEncrypted() && !password.equals("")) {
        password = client.encodeField(password);
        password = password.trim();
        log.debug("decode passwd");
        System.out.println("decode passwd");
      }
      if (message.getAttribute("md5") != null
          && message.getAttribute("md5").getValue().equals("1")) {
        inputMd5 = true;
      }
    }

    if (message.getAttribute("tz") != null) {
      String timeZone = message.getAttribute("tz").getValue().trim();
      client.setTimezone(timeZone);
    }
    if (message.getAttribute("lang") != null) {
      client.setLanguage(message.getAttribute("lang").getValue().trim());
    }
    group.getDatabase().onAuthResult(null, userName, password, inputMd5,
        new RetryingRequest(this, client, userName, password, inputMd5,
            message));
    return;
  }

  protected static void sendLoginResult(ChatService group, ChatClient client,
      int status, Message msg) {
    String location = "";
    String browser = "";
    String device = "";
    String osName = "";
    String referrer = "";
    String keyword = "";
    String searchEngine = "";
    String unid = "";
    Message reply;
    reply = new Message("ClientLogin");
    if (status == 0 || status == 15) {
      if (msg.getAttribute("l") != null) {
        location = ChatService.urlDecodeUtf8(msg.getAttribute("l").getValue());
      }
      if (msg.getAttribute("bt") != null) {
        browser = msg.getAttribute("bt").getValue();
      }

      if (msg.getAttribute("dr") != null) {
        device = msg.getAttribute("dr").getValue();
      }

      if (msg.getAttribute("os") != null) {
        osName = msg.getAttribute("os").getValue();
      }
      if (msg.getAttribute("ref") != null) {
        referrer = msg.getAttribute("ref").getValue();
      }
      if (msg.getAttribute("keyword") != null) {
        keyword = msg.getAttribute("keyword").getValue();
      }
      if (msg.getAttribute("se") != null) {
        searchEngine = msg.getAttribute("se").getValue();
      }
      if (msg.getAttribute("md5") != null) {
        msg.getAttribute("md5").getValue().equals("1");
      }
      if (msg.getAttribute("unid") != null) {
        unid = msg.getAttribute("unid").getValue();
      }
      Message profile = null;
      client.markVisitor();
      client.setLocation(location);
      client.setBrowser(browser);
      client.setResolution(device);
      client.setOsName(osName);
      client.setRefUrl(referrer);
      client.setKeyword(keyword);
      client.setSearchEngine(searchEngine);
      client.setBrowserName(client.getSidText());
      client.setBrowserKey(unid);

      group.putVisitor(client.getAttachment(), client);
      if ((profile = msg.getChild("profile")) != null) {
        client.setLastMessage(profile);
      }
      reply.putAttribute("tz", "" + group.getFilter().getOffset());
      Date loginTime = new Date(client.getCreationTime());
      reply.putAttribute("ct", dateFormat.format(loginTime));
      group.getFilter();
      reply.putAttribute("lt", String.valueOf(System.currentTimeMillis()));
      reply.putAttribute("userid", client.getUserId());
      reply.putAttribute("mml", "" + group.getMaxMessageLength());
      if (client.getRating() < 5.0f) {
        Message ad = new Message("ad");
        ad.putAttribute("display", BroadcastItem.enabled ? "1" : "0");
        Iterator iter = group.getSlotKeys().iterator();
        while (iter.hasNext()) {
          Integer slot = (Integer) iter.next();
          BroadcastItem item = group.getSlot(slot);
          if (group.getFallbackSettings().getVersionInfo().isAdEnabled()) {
            ad.addChild(item.toXml());
          }
        }
        reply.addChild(ad);
      }
      if (group.getOnlineCount() != 0)
        group.roster.logEvent(client, 0);
    }
    reply.putAttribute("result", "" + status);
    if (status == 0x0F) {
      reply.putAttribute("cm", client.getSidText());
    }
    client.getConnection().send(reply);
    log.info("client " + client.getUserId() + " login -- " + status);
  }
}
