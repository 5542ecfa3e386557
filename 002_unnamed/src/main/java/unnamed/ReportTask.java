package unnamed;

public final class ReportTask extends AbstractSessionHolder {

	private long startTime;
	private long endTime;
	private String scope;
	private long interval;

	public ReportTask(ChatService g, long s, long e, String v, long d) {
		this.session = g;
        this.startTime = s;
        this.endTime = e;
        this.scope = v;
        this.interval = d;
	}

	@Override
	public final Message createMessage() {
		// The report type is always 9. The body comes from the group database using scope, start,
		// end and interval.
		Message report = new Message("Report");
		report.putAttribute("type", String.valueOf(9));
		report.addChild(session.getDatabase().getSummary(session.getGroupId(), scope, startTime, endTime, interval));
		return report;
	}

}
