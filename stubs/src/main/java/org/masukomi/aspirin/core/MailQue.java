/* Stand-in for aspirin's old org.masukomi.aspirin.core.MailQue (no registry serves this package): only addWatcher, which MailSender calls; mail goes out through SmtpMailer, so nothing is queued here for a watcher to follow. */
package org.masukomi.aspirin.core;

public final class MailQue {

	private MailQue() {
	}

	/**
	 * Takes the watcher of one mail. No mail passes through this queue, so the watcher is not
	 * kept.
	 */
	public static void addWatcher(MailWatcher watcher) {
	}
}
