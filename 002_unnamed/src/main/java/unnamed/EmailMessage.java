package unnamed;

import java.util.Date;

/**
 * One mail waiting in MailSender's queue, sent through the configured SMTP server.
 */
public final class EmailMessage {
	private String to;
	private String subject;
	private String body;
	private String from;
	private String contentType;
	private Date date;
	private MailCallback callback;

	public EmailMessage(String to, String subject, String body, String from,
			String contentType, Date date, MailCallback callback) {
		this.to = to;
		this.subject = subject;
		this.body = body;
		this.from = from;
		this.contentType = contentType;
		this.date = date;
		this.callback = callback;
	}

	public final String getTo() {
		return to;
	}

	public final String getSubject() {
		return subject;
	}

	public final String getBody() {
		return body;
	}

	public final String getFrom() {
		return from;
	}

	public final String getContentType() {
		return contentType;
	}

	public final Date getDate() {
		return date;
	}

	/**
	 * Null when the sender wants no notice.
	 */
	public final MailCallback getCallback() {
		return callback;
	}
}
