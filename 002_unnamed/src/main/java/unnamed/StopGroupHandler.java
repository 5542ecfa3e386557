package unnamed;

import com.alsara.core.http.HttpProtocolSession;

import org.apache.asyncweb.common.DefaultHttpResponse;
import org.apache.asyncweb.common.HttpRequest;
import org.apache.log4j.Logger;

public class StopGroupHandler extends HttpApiHandler
{

    public StopGroupHandler()
    {
    }

    @Override
    public final void handle(ClientSession session, Object message)
    {
        if (!isAllowed(session, message)) {
            session.close2(0);
            return;
        }
        HttpProtocolSession httpSession = (HttpProtocolSession)session;
        HttpRequest httpRequest = (HttpRequest)message;
        DefaultHttpResponse httpResponse = new DefaultHttpResponse();
        String group = httpRequest.getParameter("group");
        ChatService g;
        int result;
        if((g = ChatService.lookup(group)) == null)
        {
            if(ChatServerBootstrap.groups.getGroupId(group, false) < 0)
                result = 2;
            else
                result = 0;
        } else
        {
            g.destroy();
            result = 0;
            logger.info((new StringBuilder("stop group success -- ")).append(group).toString());
        }
        Message reply = new Message("StopGroup");
        reply.putAttribute("result", (new StringBuilder(String.valueOf(result))).toString());
        sendResponse(httpSession, httpRequest, httpResponse, reply);
        httpSession.close2(0);
    }

    private static Logger logger = Logger.getLogger(StopGroupHandler.class);

}
