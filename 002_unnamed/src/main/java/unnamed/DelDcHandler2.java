/*
 * Handles deletion of the DC named by "sid". With DC enabled, the handler sends each online staff
 * a DelDC message carrying the session id, removes the room transcript keyed by the session's IP
 * and closes this socket. With DC disabled, the queue setting goes to the session's stored request
 * connection instead, and that connection is closed.
 */
package unnamed;

import org.apache.log4j.Logger;

/**
 * 处理dc删除
 */
public class DelDcHandler2 extends ClientCommandHandler {

	private static Logger log = Logger.getLogger(DelDcHandler2.class);

	/**
	 * 响应dc删除，通知在线客服该DC已被删除
	 */
	@Override
	public final void handle(ClientSession s, Object o){
		ChatSession session = ChatSession.lookup(((Message) o).getAttribute("sid").getValue());
		if(session == null) {
			log.error("error message, can't find the dc");
			s.close2(1);
			return;
		}

		ChatService group = session.getRoom();

		// The staff list is taken before the DC check but only used when DC is enabled.
		ChatClient[] staffList = group.getOnlineStaffArray();
		int len = staffList.length;


		//如果当前聊天室已经关闭DC功能
		if(!group.isDcEnabled()){
			Message message = SettingsRegistry.queueSetting;
			session.getRequest().send(message);			
			session.getRequest().close2(0);
			group.log.info("Reject the connection " + "-- dc isn't enabled -- ");
			return;
		}

		//告知房间内的客户代表某一个DC已经被删除
		Message retVal =new Message("DelDC");

		retVal.putAttribute("sid",session.getSessionId());

		for(int i = 0; i < len; i++) {
			staffList[i].getConnection().send(retVal);
		}


		session.getRoom().removeTranscript(session.getIp());
		s.close2(0);

	}
}
