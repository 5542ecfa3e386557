package unnamed;

public final class TcRecord {

	private long startTime = 0;
	private String message = "";
	private String username = "";
	private boolean op = false;

	public TcRecord(String username, String message, long startTime, boolean op) {
		super();
		this.username = username;
		this.message = message;
		this.startTime = startTime;
		this.op = op;
	}

	/**
	 * The start time is written as a decimal string and op as "1" or "0".
	 */
	public final Message toParams() {
		Message message = new Message("tc");
		message.putAttribute("username", this.username);
		message.putAttribute("start_time", String.valueOf(this.startTime));
		message.putAttribute("msg", this.message);
		message.putAttribute("op", (this.op ? "1" : "0"));

		return message;
	}

	public final long getStartTime() {
		return startTime;
	}

	public final String getMessage() {
		return message;
	}

	public final String getUsername() {
		return username;
	}

	public final boolean isOp() {
		return op;
	}

}
