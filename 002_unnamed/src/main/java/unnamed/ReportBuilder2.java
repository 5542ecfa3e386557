/*
 * Builds a Report message with one o element per id in ids. Each element holds seven figures that
 * the group's database computes for that id over the startTime to endTime window.
 */
package unnamed;

import java.util.ArrayList;

public final class ReportBuilder2 extends AbstractSessionHolder {

    private long startTime;
    private long endTime;
    /**
     * Elements are cast to String when the report is built.
     */
    private ArrayList ids;

    public ReportBuilder2(ChatService group, ArrayList ids, long startTime, long endTime) {
        // session is the inherited field from which the report reads the database and the group
        // id.
        session = group;
        this.startTime = startTime;
        this.endTime = endTime;
        this.ids = ids;
    }

    @Override
    public final Message createMessage() {
        final Message root = new Message("Report");

        // Each id costs seven database calls, so 10 ids make 70 queries; an empty list gives an
        // empty Report.
        for (int ii = 0; ii < ids.size(); ii++) {
            String id = (String) ids.get(ii);

            // Attribute values are the String.valueOf forms of the returned numbers.
            Message s = new Message("o");
            s.putAttribute("id", id);

            s.putAttribute("art", String.valueOf(session
                    .getDatabase().sumOf(
                    session.getGroupId(), id, startTime,
                    endTime)));
            s.putAttribute("pn", String.valueOf(session
                    .getDatabase().countOf(
                    session.getGroupId(), id, startTime,
                    endTime)));
            s.putAttribute("ac", String.valueOf(session
                    .getDatabase().scoreOf(
                    session.getGroupId(), id, startTime,
                    endTime)));
            s.putAttribute("tc", String.valueOf(session
                    .getDatabase().countBy(
                    session.getGroupId(), id, startTime,
                    endTime)));
            s.putAttribute("ot", String.valueOf(session
                    .getDatabase().totalOf(
                    session.getGroupId(), id, startTime,
                    endTime)));
            s.putAttribute("tic", String.valueOf(session
                    .getDatabase().countC(
                    session.getGroupId(), id, startTime,
                    endTime)));
            s.putAttribute("toc", String.valueOf(session
                    .getDatabase().countD(
                    session.getGroupId(), id, startTime,
                    endTime)));
            root.addChild(s);
        }

        return root;
    }

}
