package unnamed;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Answers a staff or admin "Report", when the licence enables reports, with the group report of
 * the requested "type", built by the sender's ChatClient factories over the period "st" to "et"
 * (milliseconds). Any other type is the per-staff report, with one "o" child carrying "id" per
 * staff name, as in its reply.
 */
public class ReportHandler extends AbstractClientMessageHandler {

	@Override
	public final void handle(ClientSession session, Object arg) {
		Message msg = (Message) arg;
		ChatClient client = findUser(session, arg);
		if (client == null || !client.isStaff()
				|| !client.getGroupRef().getFallbackSettings().getVersionInfo().isReportEnabled()) {
			return;
		}
		int type = Integer.parseInt(msg.getAttribute("type").getValue());
		long st = Long.parseLong(value(msg, "st", "0"));
		long et = Long.parseLong(value(msg, "et", "0"));
		AbstractSessionHolder report;
		switch (type) {
		case 1: report = client.buildReport(st, et); break;
		case 2: report = client.buildUsageReport(st, et); break;
		case 3: report = client.buildStaffReport(st, et); break;
		// "dept" and "tt" (1 day, 2 week, 3 month, else year) are echoed in the reply.
		case 4: report = client.buildRangeReport(Integer.parseInt(value(msg, "dept", "0")),
				Integer.parseInt(value(msg, "tt", "0"))); break;
		case 5: report = client.buildCountReport(st, et); break;
		case 6: report = client.buildTypeReport(st, et); break;
		case 7: report = client.buildVisitReport(st, et); break;
		case 8: report = client.buildCountTask(st, et); break;
		// "staff" holds ";"-separated names ("" for all); "th" counts only visits longer than it.
		case 9: report = client.buildTaskReport(st, et, value(msg, "staff", ""),
				Long.parseLong(value(msg, "th", "0"))); break;
		// One staff's visits: "vt" the visit type (0 any), "pn" the zero-based page of 20, "own"
		// "1" to include unserved visits, "th" as above.
		case 10: report = client.buildDetailedReport(value(msg, "staff", ""),
				Integer.parseInt(value(msg, "vt", "0")), Integer.parseInt(value(msg, "pn", "0")), st, et,
				value(msg, "own", "0").equals("1"), Long.parseLong(value(msg, "th", "0"))); break;
		default:
			ArrayList ids = new ArrayList();
			for (Iterator i = msg.getChildrenNamed("o").iterator(); i.hasNext();) {
				ids.add(((Message) i.next()).getAttribute("id").getValue());
			}
			report = client.buildReport(ids, st, et);
		}
		client.getConnection().send(report.createMessage());
	}

	private static String value(Message msg, String name, String missing) {
		NameValuePair attribute = msg.getAttribute(name);
		return attribute == null ? missing : attribute.getValue();
	}
}
