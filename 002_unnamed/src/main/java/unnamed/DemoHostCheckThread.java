/*
 * Background thread that, once an hour, looks for demo-host groups that have been idle too long
 * and switches them off. A group qualifies when its last update is older than the threshold and
 * its version info marks it as a demo host. For such a group, the thread reads the group's count
 * from the database; when that count is 1, it writes 0. Then, if the expired-notice template
 * yields text, it queues an HTML email from the version owner to the group's admin address on the
 * shared mail dispatcher. Errors are dispatched as log events and the loop carries on; an
 * interrupt during the sleep ends it.
 */
package unnamed;

import java.util.Date;

import org.apache.log4j.Logger;

import com.alsara.core.util.EventDispatcher;
import com.alsara.core.util.LogEvent;
import com.alsara.core.util.LoggerAdapter;
import com.alsara.jchat.AppConfig;

public class DemoHostCheckThread extends Thread {
  private static Logger LOG = Logger.getLogger(DemoHostCheckThread.class);

  protected DemoHostCheckThread() {
    this.setName("DemoHostGroupCheckTask Thread");
  }

  @Override
  public void run() {
    while (!Thread.currentThread().isInterrupted()) {
      try {
        ChatService[] groups = ChatService.getAll();
        long l = System.currentTimeMillis();
        for (ChatService group : groups) {
          // 1296000000 ms is 15 days; groups updated more recently than that are skipped.
          if (l - group.getLastUpdate() > 1296000000L) {
            if (group.getFallbackSettings().getVersionInfo().isDemoHost()) {
              // if the group is active, disable the group
              int status = group.getDatabase().getCount(group.getGroupId());
              if (status == 1) {
                // disable the host
                group.getDatabase().onPairCount(group.getGroupId(), 0);
                // send the notice to the client
                String result = group.getFallbackSettings().getVersionInfo().buildExpiredNotice(group.getExpiredTemplate());
                // An empty notice means no mail is sent, but the count has already been set to 0.
                if (result.length() != 0) {
                  String from = group.getFallbackSettings().getVersionInfo().getOwner();
                  String to = group.getAdminEmail();
                  group.getFilter();
                  String subject = "Your 123LiveHelp host account has expired";

                  String body = result;
                  String contentType = "text/html;charset=UTF-8";
                  Date date = new Date(System.currentTimeMillis());
                  EmailMessage message = new EmailMessage(to, subject, body, from, contentType, date, null);
                  AppConfig.mailDispatcher.enqueue(message);
                }
              }
            }
          }
        }

        Thread.sleep(3600000L);
      }
      catch (Exception e) {
        if (e instanceof InterruptedException) {
          Thread.currentThread().interrupt();
        }
        EventDispatcher.getInstance().dispatch(new LogEvent(new LoggerAdapter(LOG), "Demo Host Group Check Task error: " + e, 2));
      }
    }
  }
}
