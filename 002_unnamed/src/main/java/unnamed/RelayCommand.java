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
    if (!client.isStaff()) {
      return;
    }
    if (AppConfig.getPathConfig() instanceof PolicyRequestHandler) {
      if (!AppConfig.isReservedName(client.getUserId())) {
        return;
      }
    }
    ChatService group = client.getGroupRef();
    int status = 0x00;
    Message forwarded = msg.clone();
    String id;
    if ((id = msg.getAttribute("u").getValue()) != null) {
      ChatClient recipient = group.findVisitorByName(id);
      if (recipient != null && group.hasVisitor(recipient)) {
        recipient.getConnection().send(forwarded);
      } else {
        status = 0x01;
      }
    } else {
      status = 0x01;
    }
    forwarded.putAttribute("r", status + "");
    client.getConnection().send(forwarded);
  }
}
