/*
 * Report job for one group. createMessage builds a "Report" message with type "9". Its single
 * child is the group database's summary for the group id, scope, time range and interval fixed at
 * construction.
 */
package unnamed;

public final class ReportTask extends AbstractSessionHolder {

	private long startTime;
	private long endTime;
	private String scope;
	private long interval;

	public ReportTask(ChatService group, long startTime, long endTime, String scope, long interval) {
		// The inherited session field holds the group whose database and id the report uses.
		this.session = group;
        this.startTime = startTime;
        this.endTime = endTime;
        this.scope = scope;
        this.interval = interval;
	}

	@Override
	public final Message createMessage() {
		Message report = new Message("Report");
		report.putAttribute("type", String.valueOf(9));
		report.addChild(session.getDatabase().getSummary(session.getGroupId(), scope, startTime, endTime, interval));
		return report;
	}

}
