package unnamed;

import org.apache.log4j.Logger;

public class UpdateTaskHandler extends AbstractClientMessageHandler {
  static {
    @SuppressWarnings("unused") Logger log = Logger.getLogger(UpdateTaskHandler.class);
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
    ChatService group = client.getGroupRef();
    String taskId = msg.getAttribute("tid").getValue();
    long currentTime = System.currentTimeMillis();
    msg.putAttribute("start_time", String.valueOf(currentTime));
    String fileUrl = msg.getAttribute("fu").getValue();
    String message = msg.getAttribute("msg").getValue();
    boolean isOp = msg.getAttribute("op").getValue().equals("1");

    MessageBatch batch = client.getBatch(taskId);
    TcRecord r = new TcRecord(fileUrl, message, currentTime, isOp);
    if (batch != null) {
      batch.addItem(r);
      group.broadcastToTagged(taskId, msg.clone());
    }
  }
}
