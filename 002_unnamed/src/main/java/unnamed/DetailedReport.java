package unnamed;

/**
 * 
 * detailed report
 * 
 */

public final class DetailedReport extends AbstractSessionHolder {

	private long startTime;
	private long endTime;
	private String keyword;
	private int offset;
	private int limit;
	private boolean includeOffline;
	private long since;
	

	public DetailedReport(final ChatService chatService, final String keyword, 
      final int limit, final int offset, final long beginTime, final long endTime, 
      final boolean includeOffLine, final long since) {

		session = chatService;
		startTime = beginTime;
    this.endTime = endTime;
    this.keyword = keyword;
    this.offset = offset;
    this.limit = limit;
    includeOffline = includeOffLine;
    this.since = since;
  }

  @Override
  public final Message createMessage() {
    final Message report = new Message("Report");
    report.putAttribute("type", String.valueOf(10));

    final int groupId = session.getGroupId();
    final Message stats = session.getDatabase().getStats(groupId, 
        keyword, offset, limit, startTime, endTime, includeOffline, since);
    report.addChild(stats);
    return report;
  }

  
}
