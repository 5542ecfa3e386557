package unnamed;

import java.util.Iterator;

import org.apache.log4j.Logger;

public class TelPlainHandler extends AbstractClientMessageHandler
{

    public TelPlainHandler()
    {
    }

    @Override
    public final void handle(ClientSession session, Object envelope)
    {
        Message message = (Message)envelope;
        ChatClient user = findUser(session, envelope);
        if(user == null)
            return;
        Message reply = new Message("TelPlain");
        if(user.isStaff() || user.isAdmin())
        {
            String tid = message.getAttribute("tid").getValue();
            reply.putAttribute("tid", tid);
            for(Iterator iterator = user.getGroupRef().getDatabase().listByName(tid).iterator(); iterator.hasNext();)
            {
                TcRecord tc = (TcRecord)iterator.next();
                reply.addChild(tc.toParams());
            }

        }
        user.getConnection().send(reply);
    }

    static 
    {
        Logger.getLogger(TelPlainHandler.class);
    }
}
