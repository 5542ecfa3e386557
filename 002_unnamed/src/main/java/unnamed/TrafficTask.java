/*
 * Wakes at each minute mark and, on minutes divisible by five, runs per-room database traffic
 * events for every chat group in that group's own time zone. The loop ends only when the thread is
 * interrupted; other errors are logged and the loop goes on.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;

import org.apache.log4j.Logger;

import com.alsara.core.util.EventDispatcher;
import com.alsara.core.util.LogEvent;
import com.alsara.core.util.LoggerAdapter;
import com.alsara.jchat.AppConfig;

public class TrafficTask extends Thread {

    private static Logger logger = Logger.getLogger(TrafficTask.class);

    protected TrafficTask() {
        setName("TrafficTask Thread");
    }

    @Override
    public void run() {

        while (!Thread.currentThread().isInterrupted()) {
            try {
                // Sleeps to the next minute mark, so the time the work takes does not drift the
                // wake-ups past a minute.
                Thread.sleep(60000 - System.currentTimeMillis() % 60000);
                Calendar calendar = Calendar.getInstance();

                int minute = calendar.get(Calendar.MINUTE);

                // The minute is read in the JVM default time zone, before any group's zone is
                // applied.
                if (minute % 5 == 0){

                    // now is the current time passed through AppConfig.dateFormat and back,
                    // keeping only the fields that format holds; all groups share it.
                    long now = AppConfig.dateFormat.parse(AppConfig.dateFormat.format(new Date())).getTime();
                    ChatService[] groups = ChatService.getAll();
                    for (int index = 0;index < groups.length;index++){
                        ChatService group = groups[index];
                        // Changing the zone makes later calendar.get calls report that group's
                        // hour and minute.
                        calendar.setTimeZone(group.getFilter().getTimeZone());
                        checkTraffic(group,calendar,now);
                    }
                }
            } catch (Exception e) {
                if (e instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }

                EventDispatcher.getInstance().dispatch(
                        new LogEvent(new LoggerAdapter(logger), "Traffic task error: "
                                + e, 2));
            }
        }
    }

    /**
     * Runs only on five-minute ticks. onWorkerEvent fires on each tick for rooms that have
     * clients. For every room, clients or not, C fires on minutes divisible by 30, B on the hour
     * of even hours, and D at local midnight.
     */
    private void checkTraffic(ChatService group,Calendar calendar, long now) {

        Room[] rooms = group.getRooms();
        for (int jj = 0;jj  < rooms.length;jj++){

            Room room = rooms[jj];

            boolean hasClients = room.getClients().length > 0;

            if (hasClients){
                group.getDatabase().onWorkerEvent(room, now);
            }

            if (calendar.get(Calendar.MINUTE) % 30 == 0){
                group.getDatabase().onWorkerEventC(room,now);
            }

            if (calendar.get(Calendar.HOUR_OF_DAY) % 2 == 0
                    && calendar.get(Calendar.MINUTE) == 0){
                group.getDatabase().onWorkerEventB(room, now);
            }

            if (calendar.get(Calendar.HOUR_OF_DAY) == 0
                    && calendar.get(Calendar.MINUTE) == 0){
                group.getDatabase().onWorkerEventD(room, now);
            }
        }

    }

}
