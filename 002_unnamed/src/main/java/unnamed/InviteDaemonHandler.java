package unnamed;

import java.util.Iterator;

/**
 * Handles a staff request to invite daemon clients into chat.
 * 
 * For every listed client whose chat session still exists, the session status
 * is reset, the client is invited and the online staffs are notified.
 * Otherwise the staff is told to delete the client.
 * 
 * @see AbstractClientMessageHandler
 * @see ChatClient
 * 
 *
 */
public class InviteDaemonHandler extends AbstractClientMessageHandler{
	private final static org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger(InviteDaemonHandler.class);

	@Override
	public final void handle(ClientSession session, Object message){
			Message msg = (Message) message;
			ChatClient user = super.findUser(session,message);
			if(user==null)
				return ;
			ChatService room = user.getGroupRef();
			if(room.isDcEnabled() && room.getFallbackSettings().getVersionInfo().isProactiveInvitation()) {
			for(Iterator allDCIterator = msg.getChildren().iterator();allDCIterator.hasNext();) {
				Message alldc = (Message)allDCIterator.next();
				Message dc = null;
				
				String sid = alldc.getAttribute("sid").getValue();
				String note = alldc.getAttribute("msg")!=null?alldc.getAttribute("msg").getValue():"";
				
				ChatSession chatSession =ChatSession.findBySessionId(sid);
				if(chatSession != null){
					
					chatSession.setStatus(0);
					String unid = chatSession.getUnid();
					dc = new Message("InviteDC");
					dc.putAttribute("sid", (new StringBuilder(String.valueOf(sid))).toString());
					dc.putAttribute("staff", user.getUserId());
					dc.putAttribute("msg",note);
					dc.putAttribute("rid",chatSession.getTitle());
					Message hang = new Message("HangDC");
					hang.putAttribute("unid", unid);
					
					try{
						room.getWidget(unid).dispatch(dc);
					} catch(Exception ex) {
						logger.debug("send to DameonClients error");
					}
					
					try{
						user.getConnection().send(hang);// send HangDC
					} catch(Exception ex) {
						logger.debug("send to Staff error");
					}
					
					int onlineLen = room.getOnlineStaffArray().length;
					
					for( int i = 0; i < onlineLen; ++i ) {
						ChatClient otherUser = room.getOnlineStaffArray()[i];
						otherUser.getConnection().send(dc);
					}
				} else {
					dc = alldc.clone();
					dc.setName("DelDC");
					user.getConnection().send(dc);
				}
			}
			}
	}
}
