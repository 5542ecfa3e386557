/*
 * Builds a Report message of type 2 for the group given at construction, adding one c child with
 * name and count for each entry the database lists for that group between the start and end times.
 */
package unnamed;

import java.util.ArrayList;

public final class UsageReportBuilder extends AbstractSessionHolder {
  private long startTime;
  private long endTime;

  public UsageReportBuilder(ChatService group, long start, long end) {
    this.startTime = start;
    this.endTime = end;
    this.session = group;
  }

  /**
   * Builds the usage report message with one count entry per user.
   */
  @Override
  public final Message createMessage() {

    Message report = new Message("Report");
    report.putAttribute("type", String.valueOf(2));

    ArrayList users = session.getDatabase().listBetweenB(session.getGroupId(), this.startTime, this.endTime);

    for (int userIndex = 0; userIndex < users.size(); userIndex++) {
      // The list is raw, so each element is cast; an entry of another type throws
      // ClassCastException.
      ChatIoHandler user = (ChatIoHandler)users.get(userIndex);

      Message item = new Message("c");
      item.putAttribute("name", user.getName());
      item.putAttribute("count", String.valueOf(user.getCount()));
      report.addChild(item);
    }

    return report;
  }

}
