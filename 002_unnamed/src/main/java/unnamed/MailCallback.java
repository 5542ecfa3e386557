package unnamed;

/**
 * What an EmailMessage may carry for MailSender to notify once the message has been handled.
 * Every sender passes null, and MailSender declares no notice yet.
 */
public interface MailCallback {
}
