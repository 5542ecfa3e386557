package unnamed;

import java.util.ArrayList;

public final class ReportGenerator extends AbstractSessionHolder {
  private int dept = 0x00;
  private int timeType = 0x00;

  public ReportGenerator(ChatService group, int dept, int timeType) {
    this.session = group;
    this.dept = dept;
    this.timeType = timeType;
  }

  @Override
  public final Message createMessage() {
    Message message = new Message("Report");
    message.putAttribute("type", String.valueOf(4));
    message.putAttribute("dept", String.valueOf(dept));
    message.putAttribute("tt", String.valueOf(timeType));
    int groupId = session.getGroupId(); // group id
    ArrayList result = session.getDatabase().listByIds(groupId,
        this.dept, this.timeType);

    for (int i = 0; i < result.size(); i++) {
      LongValueHolder h = (LongValueHolder) result.get(i);
      Message msgChild = new Message("c");
      msgChild.putAttribute("time", String.valueOf(h.getValue()));
      msgChild.putAttribute("count", String.valueOf(h.getCount()));
      message.addChild(msgChild);
    }
    return message;
  }
}
