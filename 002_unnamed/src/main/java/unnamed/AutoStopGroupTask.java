package unnamed;

import com.alsara.core.util.EventDispatcher;
import com.alsara.core.util.LogEvent;
import com.alsara.core.util.LoggerAdapter;

import org.apache.log4j.Logger;

public class AutoStopGroupTask extends Thread
{

    protected AutoStopGroupTask()
    {
        setName("Auto Stop Group Task Thread");
    }

    @Override
    public void run()
    {
        do
        {
            if(Thread.currentThread().isInterrupted())
                break;
            try
            {
                ChatService snapshot[] = ChatService.getAll();
                long now = System.currentTimeMillis();
                int count = snapshot.length;
                for(int i = 0; i < count; i++)
                {
                    ChatService group = snapshot[i];
                    // stop groups older than 20 minutes that have nobody left in them
                    if(now - group.getCreatedAt() <= 1200000L || group.getSessions().length != 0 || group.getOnlineStaffArray().length != 0 || group.getVisitors().length != 0)
                        continue;
                    group.destroy();
                }

                Thread.sleep(60000L);
            }
            catch(Exception e)
            {
                if(e instanceof InterruptedException)
                    Thread.currentThread().interrupt();
                EventDispatcher.getInstance().dispatch(new LogEvent(new LoggerAdapter(logger), (new StringBuilder("Demo Host Group Check Task error: ")).append(e).toString(), 2));
            }
        } while(true);
    }

    private static Logger logger = Logger.getLogger(AutoStopGroupTask.class);

}
