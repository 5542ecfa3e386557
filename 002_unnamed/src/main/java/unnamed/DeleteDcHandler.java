package unnamed;

import org.apache.log4j.Logger;

public class DeleteDcHandler extends ClientCommandHandler {
    
    private static Logger logger = Logger.getLogger(DeleteDcHandler.class);
    
    public DeleteDcHandler() {
        
    }
    
    /**
     * Tells every online staff member that this session's dc was deleted, then removes the
     * transcript kept under the session's IP.
     */
    @Override
    public final void handle(ClientSession session, Object o) {

        Object sessionId = ((Message) o).getAttribute("sid").getValue();
        ChatSession wrapper = ChatSession.lookup(sessionId);
        
        // A session without a matching chat session is closed with code 1, and nothing else
        // happens.
        if (wrapper == null) {
            
            logger.error("error message, can't find the dc");
            session.close2(1);
            return;
        }
        
        ChatService group = wrapper.getRoom();
        
        ChatClient[] staffs = group.getOnlineStaffArray();
        
        int staffCount = staffs.length;
        
        // When logging is off, the request side gets the shared reject message and is closed.
        // Staff are not told, and the transcript is kept.
        if (!group.isDcEnabled()) {
            Message m = SettingsRegistry.queueSetting;
            wrapper.getRequest().send(m);
            wrapper.getRequest().close2(0);
            group.log.info("Reject the connection -- dc isn't enabled -- ");
            return;
        }
        
        Message message = new Message("DelDC");
        message.putAttribute("sid", wrapper.getSessionId());
        
        for (int i = 0; i < staffCount; i++) {
            staffs[i].getConnection().send(message);
        }
        wrapper.getRoom().removeTranscript(wrapper.getIp());
        session.close2(0);
    }
}
