package unnamed;

import java.util.ArrayList;

/**
 * Builds a "Report" of type 8 for the group, with one "c" child holding name and count per record
 * between start and end.
 */
public final class CountReportTask extends AbstractSessionHolder {
    
    private long startTime;
    private long endTime;
    
    public CountReportTask(ChatService group, long start, long end) {
        startTime = start;
        endTime = end;
        session = group;
    }
    
    @Override
    public final Message createMessage() {
        Message m = new Message("Report");
        m.putAttribute("type", String.valueOf(8));

        int groupId = session.getGroupId();
        // An empty record list gives a report with no children.
        ArrayList records = session.getDatabase().listG(groupId, startTime, endTime);

        for (int i = 0; i < records.size(); i++) {
            CommandContext record = (CommandContext) records.get(i);

            Message c = new Message("c");
            c.putAttribute("name", record.getName());
            c.putAttribute("count", String.valueOf(record.getCount()));

            m.addChild(c);
        }
        return m;
    }
}
