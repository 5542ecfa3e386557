package unnamed;

import org.apache.log4j.Logger;

import com.alsara.core.http.HttpProtocolSession;
import com.alsara.core.util.EventDispatcher;
import com.alsara.core.util.LogEvent;
import com.alsara.core.util.LoggerAdapter;

/**
 * All the generic message handler when message is tranfered from client to server, should extend from this class
 * 
 * @see MessageHandler
 * 
 *
 */
public abstract class AbstractClientMessageHandler implements MessageHandler{
	private final static Logger logger = Logger.getLogger(AbstractClientMessageHandler.class);
	/**
	 * Try get the corresponding chat client from message sender
	 * @param session Chat client session {@link ClientSession}
	 * @param message the xml message sent from client{@link Message}
	 * @return {@link ChatClient}
	 */
	protected final  ChatClient findUser(ClientSession session,Object message){
		ChatClient ret = null;
		Message msg = (Message) message;
		Object sessionID = null;
		if(session instanceof HttpProtocolSession){
			sessionID=msg.getAttribute("sid").getValue();
		}else{
			sessionID = session.getSession().getId();
		}
		ChatClient user = ChatClient.lookup(sessionID);
		if(user==null){
			EventDispatcher.getInstance().dispatch(new LogEvent(new LoggerAdapter(logger),"error message from abstractClientService,  can't find the user "+getClass().getName(),0));
			session.close2(1);//close the current session when the user can't be found
		}else {
			if(session instanceof HttpProtocolSession && !user.getConnection().getRemoteAddress().equals(session.getRemoteAddress())){
				EventDispatcher.getInstance().dispatch(new LogEvent(new LoggerAdapter(logger),"hacked message,not from the same ip with the user: "+session.getSession(),2));
				user=null;
				session.close2(1);
			}
			else if(session instanceof HttpProtocolSession && session.getAttachment()==null){
				session.close2(2);
			}
		}
		ret = user;
		return ret;
	}
	/**
	 * handler's core method
	 * @param session client's {@link ClientSession}
	 * @param msg message sent from client{@link Message}
	 */
	abstract public void handle(ClientSession session, Object msg);
}
