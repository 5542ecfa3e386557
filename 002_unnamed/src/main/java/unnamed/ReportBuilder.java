package unnamed;

import java.util.ArrayList;

public final class ReportBuilder extends AbstractSessionHolder {
	private long startId;
	private long endId;

	public ReportBuilder(ChatService group, long start, long end) {
		super();
		this.startId = start;
		this.endId = end;
		this.session = group;
	}

	@Override
	public final Message createMessage() {
		Message message = new Message("Report");
		// This report is always of type 7.
		message.putAttribute("type", String.valueOf(7));
		int groupId = session.getGroupId();
		ArrayList counts = session.getDatabase().listF(groupId,
				this.startId, this.endId);
		// Each entry becomes one "c" child, in the order returned. An empty range yields a Report
		// with no children.
		for (int i = 0; i < counts.size(); i++) {
			NullHandler count = (NullHandler) counts.get(i);
			Message c = new Message("c");
			c.putAttribute("name", count.getName());
			c.putAttribute("count", String.valueOf(count.getCount()));
			message.addChild(c);
		}
		return message;
	}

}
