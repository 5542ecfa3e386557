package unnamed;

import org.apache.log4j.Logger;

/**
 * 
 * session close
 * @see MessageBatch
 * 
 */
public class SessionCloseHandler extends AbstractClientMessageHandler {

  static {
    Logger.getLogger(SessionCloseHandler.class);
  }
  
  public SessionCloseHandler() {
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
    final String tid = incoming.getAttribute("tid").getValue();
    final long currentTime = System.currentTimeMillis();
    MessageBatch batch = client.getBatch(tid);
    if (client.getBatch(tid) != null) {
      batch.setEndTime(Long.valueOf(currentTime));
      client.removeBatch(tid);
      final Message lm = incoming.clone();
      chatService.broadcastToSessions(lm);
      chatService.getDatabase().onCallbackB(batch);
    }
  }
}
