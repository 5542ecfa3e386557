package unnamed;

import java.util.ArrayList;

/**
 * Builds a "Report" message with one "o" child per id, in list order. Each child holds seven
 * database figures for the group between startTime and endTime.
 */
public final class ReportBuilder2 extends AbstractSessionHolder {

    private long startTime;
    private long endTime;
    private ArrayList ids;

    /**
     * ids must hold Strings; any other element fails the cast in createMessage.
     */
    public ReportBuilder2(ChatGroup group, ArrayList ids, long startTime, long endTime) {
        session = group;
        this.startTime = startTime;
        this.endTime = endTime;
        this.ids = ids;
    }

    @Override
    public final Message createMessage() {
        final Message root = new Message("Report");

        // An empty list yields a Report with no children. Each id costs seven separate database
        // queries.
        for (int ii = 0; ii < ids.size(); ii++) {
            String id = (String) ids.get(ii);

            Message s = new Message("o");
            s.putAttribute("id", id);

            // Each figure is stored as the text produced by String.valueOf.
            s.putAttribute("art", String.valueOf(session
                    .getDatabase().queryAverageResponseTime(
                    session.getGroupId(), id, startTime,
                    endTime)));
            s.putAttribute("pn", String.valueOf(session
                    .getDatabase().queryPendingCount(
                    session.getGroupId(), id, startTime,
                    endTime)));
            s.putAttribute("ac", String.valueOf(session
                    .getDatabase().queryAcceptedCount(
                    session.getGroupId(), id, startTime,
                    endTime)));
            s.putAttribute("tc", String.valueOf(session
                    .getDatabase().queryTotalCount(
                    session.getGroupId(), id, startTime,
                    endTime)));
            s.putAttribute("ot", String.valueOf(session
                    .getDatabase().queryOfflineCount(
                    session.getGroupId(), id, startTime,
                    endTime)));
            s.putAttribute("tic", String.valueOf(session
                    .getDatabase().queryTicketCount(
                    session.getGroupId(), id, startTime,
                    endTime)));
            s.putAttribute("toc", String.valueOf(session
                    .getDatabase().queryTimeoutCount(
                    session.getGroupId(), id, startTime,
                    endTime)));
            root.addChild(s);
        }

        return root;
    }

}
