package unnamed;

/**
 * One row of offline_message: a mail a visitor left for a department while no staff was online.
 * Status 0 is new; status 3 is hidden from listings.
 */
public final class OfflineMessage {

	String messageId = "";
	private int groupId = 0;
	private int deptId = 0;
	private String customerId = "";
	private String customerIp = "";
	private String email = "";
	private String subject = "";
	private String message = "";
	long sendTime = 0L;
	int status = 0;
	private long operateTime = 0L;
	private String operateUser = "";
	private String replyMessage = "";

	public OfflineMessage() {
	}

	public OfflineMessage(String messageId, int groupId, int deptId, String customerId,
			String customerIp, String email, String subject, String message, long sendTime) {
		this.messageId = messageId;
		this.groupId = groupId;
		this.deptId = deptId;
		this.customerId = customerId;
		this.customerIp = customerIp;
		this.email = email;
		this.subject = subject;
		this.message = message;
		this.sendTime = sendTime;
	}

	public final String getMessageId() {
		return messageId;
	}
	public final void setMessageId(String messageId) {
		this.messageId = messageId;
	}

	public final int getGroupId() {
		return groupId;
	}
	public final void setGroupId(int groupId) {
		this.groupId = groupId;
	}

	public final int getDeptId() {
		return deptId;
	}
	public final void setDeptId(int deptId) {
		this.deptId = deptId;
	}

	public final String getCustomerId() {
		return customerId;
	}
	public final void setCustomerId(String customerId) {
		this.customerId = customerId;
	}

	public final String getCustomerIp() {
		return customerIp;
	}
	public final void setCustomerIp(String customerIp) {
		this.customerIp = customerIp;
	}

	public final String getEmail() {
		return email;
	}
	public final void setEmail(String email) {
		this.email = email;
	}

	public final String getSubject() {
		return subject;
	}
	public final void setSubject(String subject) {
		this.subject = subject;
	}

	public final String getMessage() {
		return message;
	}
	public final void setMessage(String message) {
		this.message = message;
	}

	public final long getSendTime() {
		return sendTime;
	}
	public final void setSendTime(long sendTime) {
		this.sendTime = sendTime;
	}

	public final int getStatus() {
		return status;
	}
	public final void setStatus(int status) {
		this.status = status;
	}

	public final long getOperateTime() {
		return operateTime;
	}
	public final void setOperateTime(long operateTime) {
		this.operateTime = operateTime;
	}

	public final String getOperateUser() {
		return operateUser;
	}
	public final void setOperateUser(String operateUser) {
		this.operateUser = operateUser;
	}

	public final String getReplyMessage() {
		return replyMessage;
	}
	public final void setReplyMessage(String replyMessage) {
		this.replyMessage = replyMessage;
	}

	/**
	 * The "ocm" entry of a GetOCM reply. Null columns read from the database are sent as "".
	 */
	public final Message toXml() {
		Message ocm = new Message("ocm");
		ocm.putAttribute("id", text(messageId));
		ocm.putAttribute("r", String.valueOf(deptId));
		ocm.putAttribute("u", text(customerId));
		ocm.putAttribute("ip", text(customerIp));
		ocm.putAttribute("e", text(email));
		ocm.putAttribute("s", text(subject));
		ocm.putAttribute("m", text(message));
		ocm.putAttribute("t", String.valueOf(sendTime));
		ocm.putAttribute("status", String.valueOf(status));
		ocm.putAttribute("op", text(operateUser));
		ocm.putAttribute("ot", String.valueOf(operateTime));
		ocm.putAttribute("rpmsg", text(replyMessage));
		return ocm;
	}

	private static String text(String value) {
		return value == null ? "" : value;
	}
}
