/*
 * Runs a consumer loop that sends queued EmailMessage objects. enqueue adds a message and wakes a
 * waiting consumer, while takeNext blocks as long as the queue is empty, so a single consumer
 * sends messages in the order they were queued. For each message, run registers a MailWatcher with
 * the mail queue before handing the fields to AppConfig.mailSender. A failed send is logged and
 * the loop moves on.
 */
package unnamed;

import java.util.LinkedList;

import org.apache.log4j.Logger;
import org.masukomi.aspirin.core.MailQue;

import com.alsara.core.util.MailWatcher;
import com.alsara.jchat.AppConfig;

public class MailSender implements Runnable {
  private static Logger LOG = Logger.getLogger(MailSender.class);
  // queue accessed only under this object's lock
  private LinkedList queue = new LinkedList();

  public final synchronized void enqueue(EmailMessage object) {
    queue.add(object);
    notify();
  }

  private synchronized EmailMessage takeNext() throws InterruptedException {
    while (queue.isEmpty()) {
      // wait sits inside a loop so that a wakeup with an empty queue goes back to waiting.
      wait();
    }
    return (EmailMessage) queue.removeFirst();
  }

  public void run() {
    while (true) {
      EmailMessage message = null;
      try {
        message = takeNext();

        // send the message via mail api
        MailWatcher watcher = new MailWatcher(message);
        MailQue.addWatcher(watcher);

        AppConfig.mailSender.send(message.getFrom(), message.getSubject(), message.getBody(), message.getTo(), message.getContentType(), message.getDate());

      }
      catch (Exception e) {
        LOG.error("Send mail error: " + e);
      }

      if (null != message) {
        MailCallback callback = message.getCallback();
        if (null != callback) {

        }
      }
    }
  }
}
