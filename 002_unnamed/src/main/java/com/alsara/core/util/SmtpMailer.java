package com.alsara.core.util;

import java.util.Date;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Sends mail through the SMTP server configured in etc/lhserver.xml (Mail-smtp-server). The server
 * is logged in to when an auth user is set; ssl connects over SSL.
 */
public final class SmtpMailer {
	private final String host;
	private final int port;
	private final String user;
	private final String password;
	private final boolean ssl;

	public SmtpMailer(String host, int port, String user, String password, boolean ssl) {
		this.host = host;
		this.port = port;
		this.user = user;
		this.password = password;
		this.ssl = ssl;
	}

	/**
	 * @param to one address or several separated by commas
	 * @param contentType the body's MIME type, e.g. "text/html;charset=UTF-8"
	 */
	public void send(String from, String subject, String body, String to, String contentType, Date date)
			throws MessagingException {
		boolean auth = user != null && user.length() > 0;
		Properties props = new Properties();
		props.put("mail.smtp.host", host);
		props.put("mail.smtp.port", String.valueOf(port));
		props.put("mail.smtp.auth", String.valueOf(auth));
		if (ssl) {
			props.put("mail.smtp.ssl.enable", "true");
		}
		Session session = Session.getInstance(props);

		MimeMessage message = new MimeMessage(session);
		message.setFrom(new InternetAddress(from));
		message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
		message.setSubject(subject, "UTF-8");
		message.setContent(body, contentType);
		message.setSentDate(date);
		message.saveChanges();

		Transport transport = session.getTransport("smtp");
		try {
			if (auth) {
				transport.connect(host, port, user, password);
			} else {
				transport.connect();
			}
			transport.sendMessage(message, message.getAllRecipients());
		} finally {
			transport.close();
		}
	}
}
