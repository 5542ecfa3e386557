package com.alsara.core.util;

import unnamed.EmailMessage;

/**
 * Watches the delivery of one queued mail; MailSender registers one per message with the mail
 * queue before the message is sent.
 */
public final class MailWatcher implements org.masukomi.aspirin.core.MailWatcher {
	private final EmailMessage message;

	public MailWatcher(EmailMessage message) {
		this.message = message;
	}
}
