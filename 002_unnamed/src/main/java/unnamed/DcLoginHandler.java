/*
 * Handles the login command of a DC socket. The socket must first be registered in
 * ConnectionLimiter.activeConnections. Then "sid" names the ChatSession that adopts the socket as
 * its request. If the room has DC enabled, a drained pending message is sent; otherwise the queue
 * setting goes out. Every branch closes the socket at the end.
 */
package unnamed;

import org.apache.log4j.Logger;

public class DcLoginHandler extends ClientCommandHandler{

	private static Logger log = Logger.getLogger(DcLoginHandler.class);

	/**
	 * 处理访客的登录命令
	 */
	@Override
	public final void handle(ClientSession s, Object o) {
		Message message = (Message)o;
		// Removing the entry both checks and consumes it, so a second command on the same socket
		// lands in this error branch.
		if(ConnectionLimiter.activeConnections.remove(s) == null){
			log.error("Error connection command -- "+s.getAttachment());
			s.close2(0);// socket之后显式将close掉
			return;
		}
		String uniqueId = message.getAttribute("sid").getValue();

		//获取DC和聊天室信息，若出错则只关闭socket
		ChatSession session = ChatSession.lookup(uniqueId);
		if (session == null) {
			log.error("error message, can't find the dc");//错误的消息类型，即该数据包没有找到相应的dc
			s.close2(1);
			return;
		}
		s.setAttachment(uniqueId);
		session.setRequest(s);
		ChatService room = session.getRoom();
			
			//如果当前聊天室已经开启DC功能
		if(room.isDcEnabled()){
			//从服务端的缓存中获取待发送的消息
			Message startMessage = session.drain();
			if (startMessage != null) {
				s.send(startMessage);
			}
		}else{
			Message message2 = SettingsRegistry.queueSetting;
			s.send(message2);
			room.log.info("Reject the connection " + "-- dc isn't enabled -- ");
		}
		s.close2(0);// socket之后显式将close掉
	}
}
