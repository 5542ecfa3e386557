package unnamed;

import org.apache.log4j.Logger;

import com.alsara.jchat.AppConfig;

public class RelayCommand extends AbstractClientMessageHandler {
  static {
    @SuppressWarnings("unused") Logger log = Logger.getLogger(RelayCommand.class);
  }

  @Override
  public final void handle(ClientSession caller, Object request) {
    Message msg = (Message) request;
    ChatClient client;
    if ((client = findUser(caller, request)) == null) {
      return;
    }
    if (!client.isAuthenticated()) {
      return;
    }
    if (AppConfig.getServer() instanceof PolicyRequestHandler) {
      if (!AppConfig.isAllowed(client.getKey())) {
        return;
      }
    }
    ChatGroup group = client.getGroup();
    int status = 0x00;
    Message forwarded = msg.clone();
    String id;
    if ((id = msg.getAttribute("u").getValue()) != null) {
      ChatClient recipient = group.findVisitorByName(id);
      if (group.hasVisitor(recipient)) {
        recipient.getOutbox().send(forwarded);
      } else {
        status = 0x01;
      }
    } else {
      status = 0x01;
    }
    forwarded.putAttribute("r", status + "");
    client.getOutbox().send(forwarded);
  }
}
