package unnamed;

import java.util.ArrayList;

/**
 * 
 * count report
 * 
 */

public final class ClientCountReport extends AbstractSessionHolder {

	private long beginTime;
	private long endTime;
	

  public ClientCountReport(final ChatService chatService, 
      final long beginTime, final long endTime) {
  	this.beginTime = beginTime;
  	this.endTime = endTime;
    this.session = chatService;
  }

  @Override
  public final Message createMessage() {
    final Message report = new Message("Report");
    report.putAttribute("type", String.valueOf(1));

    final int groupId = session.getGroupId();
    final ArrayList counts = session.getDatabase().listBetween(groupId, beginTime, endTime);
    for (int i = 0; i < counts.size(); i++) {
      final SessionBase count = (SessionBase) counts.get(i);
      final Message cm = new Message("c");
      cm.putAttribute("name", count.getName());
      cm.putAttribute("count", String.valueOf(count.getCount()));
      report.addChild(cm);
    }
    return report;
  }
 
}
