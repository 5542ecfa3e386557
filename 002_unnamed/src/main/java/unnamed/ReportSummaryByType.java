package unnamed;

import java.util.ArrayList;

/**
 * Builds report type 6 for this group between startTime and endTime. It holds one "c" child per
 * NamedCount, carrying name and count.
 */
public final class ReportSummaryByType extends AbstractSessionHolder {
  private long startTime;
  private long endTime;

  public ReportSummaryByType(ChatService cg, long startTime, long endTime) {
    this.startTime = startTime;
    this.endTime = endTime;
    session = cg;
  }

  @Override
  public final Message createMessage() {
    Message root = new Message("Report");
    root.putAttribute("type", String.valueOf(6));

    // An empty result list yields a Report element with no children.
    ArrayList items = session.getDatabase().listE(session.getGroupId(), startTime, endTime);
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
