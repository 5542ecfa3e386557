package unnamed;

import org.apache.log4j.Logger;

/**
 * 
 * start session
 *
 */
public class UserSessionHandler extends AbstractClientMessageHandler {

  static {
    Logger.getLogger(UserSessionHandler.class);
  }
  
  public UserSessionHandler() {
    super();
  }

  @Override
  public final void handle(final ClientSession session, final Object message) {
    final Message incoming = (Message) message;
    
    // find the context for the client that send this message
    final ChatClient client = findUser(session, message);
    if (client == null) {
      return;
    }
    
    if (!client.isStaff()) {
      return;
    }
    final ChatService chatService = client.getGroupRef();
    final String userId = client.getUserId();
    final String tid = incoming.getAttribute("tid").getValue();
    final String userName = incoming.getAttribute("tu").getValue();
    
    String country = "";
    if (incoming.getAttribute("country") != null) {
      country = incoming.getAttribute("country").getValue();
    }
    String city = "";
    if (incoming.getAttribute("city") != null) {
      city = incoming.getAttribute("city").getValue();
    }
    String timeZone = "";
    if (incoming.getAttribute("timezone") != null) {
      timeZone = incoming.getAttribute("timezone").getValue();
    }

    final long currentTime = System.currentTimeMillis();
    final int category = Integer.parseInt(incoming.getAttribute("type").getValue());
    long waitTime = 0;
    if (incoming.getAttribute("wt") != null) {
      waitTime = Integer.parseInt(incoming.getAttribute("wt").getValue());
    }
    boolean initiative = false;
    final String initiativeValue = incoming.getAttribute("initiative").getValue();
    if (initiativeValue.equals("1")) {
      initiative = true;
    }
    
    final MessageBatch batch = new MessageBatch(chatService.getGroupId(), tid, userId, 
        userName, currentTime, category, waitTime, initiative);
    batch.setCountry(country);
    batch.setCity(city);
    batch.setTimezone(timeZone);
    // only a new session is registered and announced
    if (client.getBatch(tid) == null) {
      client.putBatch(tid, batch);
      final Message lm = incoming.clone().putAttribute("st", String.valueOf(currentTime));
      chatService.broadcastToSessions(lm);
      chatService.getDatabase().onCallback(batch);
    }
  }
}
