package unnamed;

import org.apache.log4j.Logger;

public class DcConnectionHandler extends ClientCommandHandler {
  private static Logger log = Logger.getLogger(DcConnectionHandler.class);

  @Override
  public final void handle(ClientSession session, Object message) {
    Message msg = (Message) message;
    if (ConnectionLimiter.activeConnections.remove(session) == null) {
      log.error("Error connection command -- " + session.getAttachment());
      session.close2(0);
      return;
    }
    String sessionId = msg.getAttribute("sid").getValue();
    ChatSession chatSession = null;
    if ((chatSession = ChatSession.lookup(sessionId)) == null) {
      log.error("error message, can't find the dc");
      session.close2(1);
      return;
    }

    session.setAttachment(sessionId);
    chatSession.setRequest(session);
    ChatService group = chatSession.getRoom();
    if (!group.isDcEnabled()) {
      session.send(SettingsRegistry.queueSetting);
      group.log.info(
          "Reject the connection -- dc isn't enabled -- ");
      return;
    }
    chatSession.touch();
    session.close2(0);
    log.debug("dc ping the server :" + chatSession.getVisitorId());
  }
}
