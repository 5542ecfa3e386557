package unnamed;

import org.apache.log4j.Logger;

public class TypingHandler extends AbstractClientMessageHandler
{

    public TypingHandler()
    {
    }

    @Override
    public final void handle(ClientSession session, Object envelope)
    {
        Message message = (Message)envelope;
        ChatClient user = findUser(session, envelope);
        if(user == null)
            return;
        if(user.isStaff())
        {
            ChatService group = user.getGroupRef();
            String sid = message.getAttribute("client").getValue();
            String staff = user.getUserId();
            Room room = group.findRoom(message.getAttribute("r").getValue());
            if(room == null)
                return;
            ChatClient customer = room.getClientBySid(sid);
            if(customer == null)
            {
                logger.debug((new StringBuilder("client is not exist, can't send message  -- ")).append(sid).toString());
                return;
            }
            message.putAttribute("staff", staff);
            customer.sendToConnection(message.clone());
        } else
        if(user.isVisitor())
        {
            ChatClient staff = user.getStaffClient();
            Message typingMessage = new Message("Typing");
            typingMessage.putAttribute("client", user.getNickname());
            staff.getConnection().send(typingMessage);
        }
    }

    private static Logger logger = Logger.getLogger(TypingHandler.class);

}
