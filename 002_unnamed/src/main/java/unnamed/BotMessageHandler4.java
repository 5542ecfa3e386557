package unnamed;

import com.alsara.jchat.AppConfig;
import com.alsara.core.util.EventDispatcher;
import com.alsara.core.util.LogEvent;
import com.alsara.core.util.LoggerAdapter;

import org.apache.log4j.Logger;

public class BotMessageHandler4
    implements MessageHandler
{

    public BotMessageHandler4()
    {
    }

    public final void handle(ClientSession session, Object envelopeObject)
    {
        if(ConnectionLimiter.activeConnections.remove(session) == null)
        {
            EventDispatcher.getInstance().dispatch(new LogEvent(new LoggerAdapter(logger), "Invalid bot message -- init, connection close", 0));
            session.close2(0);
            return;
        }
        if(!AppConfig.isAllowedHost(session))
        {
            session.close2(0);
            return;
        }
        session.setAttachment(Long.valueOf(session.getSession().getId()));
        StaffSession bot;
        if((bot = AppConfig.assignStaff(session)) != null)
            bot.sendLogin();
        else
            AppConfig.addPendingSession(session);
        session.setAttachment(((Message)envelopeObject).clone());
    }

    private static Logger logger = Logger.getLogger(BotMessageHandler4.class);

}
