package unnamed;

import java.util.ArrayList;

/**
 * Builds report type 5 for this group between startTime and endTime: one "c" child per display
 * resolution, carrying name and count.
 */
public final class CountReport extends AbstractSessionHolder {
  private long startTime;
  private long endTime;

  public CountReport(ChatService cg, long startTime, long endTime) {
    this.startTime = startTime;
    this.endTime = endTime;
    session = cg;
  }

  @Override
  public final Message createMessage() {
    Message root = new Message("Report");
    root.putAttribute("type", String.valueOf(5));

    // An empty result list yields a Report element with no children.
    ArrayList items = session.getDatabase().listD(session.getGroupId(), startTime, endTime);
    for (int i = 0; i < items.size(); i++) {
      NamedCount tc = (NamedCount)items.get(i);
      Message item = new Message("c");
      item.putAttribute("name", tc.getName());
      item.putAttribute("count", String.valueOf(tc.getCount()));
      root.addChild(item);
    }

    return root;
  }
}
