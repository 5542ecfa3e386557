package com.alsara.core.util;

import unnamed.EmailMessage;

/**
 * The watcher of one mail, which MailSender registers with the mail queue before sending it. Mail
 * goes out through SmtpMailer, not that queue, so there is no delivery to follow and it keeps nothing.
 */
public final class MailWatcher implements org.masukomi.aspirin.core.MailWatcher {

	public MailWatcher(EmailMessage message) {
	}
}
