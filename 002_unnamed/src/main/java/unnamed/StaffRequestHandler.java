package unnamed;

import com.alsara.jchat.LiveHelpServer;

import org.apache.log4j.Logger;

public class StaffRequestHandler extends ClientCommandHandler {
    
    static {
        Logger.getLogger(StaffRequestHandler.class);
    }
    
    public StaffRequestHandler() {
        
    }
    
    /**
     * Places a waiting client in a room. It uses the named staff member when "staff" is given and
     * the room id "r" otherwise, then replies with the result code. Unknown or non-waiting clients
     * get no reply.
     */
    @Override
    public final void handle(ClientSession s, Object o) {
        Message request = (Message)o;
        
        ChatClient client = findClient(s, o);
        if (client == null) {
            return;
        }
        
        if (!client.isVisitor()) {
            return;
        }
        
        ChatService group = client.getGroupRef();
        group.getFilter();

        client.touch();
        
        Room room = null;
        ChatClient peer = null;
        boolean privateChat = false;
        if (request.getAttribute("staff") != null) {
            String staffName = request.getAttribute("staff").getValue().trim();
            // An unknown staff name leaves room null, so the reply's result is 3.
            if (group.getStaff(staffName) != null) {
                room = group.findAvailableRoom(staffName);
                peer = group.findOnlineStaff(staffName);
            }
            privateChat = true;
        }
        else {
            room = group.findRoom(request.getAttribute("r").getValue());
        }
        
        String jid = "";
        if (request.getAttribute("dc") != null) {
            jid = request.getAttribute("dc").getValue().trim();
        }
        
        String question = "";
        String nickname = "";
        Counter rt = new Counter();
        
        // Result 3 is sent when no room was found.
        if (room == null) {
            rt.setCount(3);
        }
        else {
            if (request.getAttribute("q") != null) {
                question = request.getAttribute("q").getValue();
            }
            if (request.getAttribute("nk") != null) {
                nickname = request.getAttribute("nk").getValue().trim();
            }
            client.setQuestion(question);
            if (nickname.length() > 0) {
                client.setNickname(nickname);
            }
            
            // A named staff member who is online gets a join with notification. Otherwise the
            // client joins the room normally.
            if (peer != null && privateChat != false) {
                rt = room.joinAndNotify(client, false, peer);
            }
            else {
                // When private chat was asked for but that staff member is not online, a 0 from
                // join is replaced by 5.
                rt = room.join(client, false);
                // private chat failure
                if (privateChat != false && rt.getCount() == 0) {
                    
                    rt.setCount(5);
                }
            }
        }
        
        
        Message result_m = request.clone();
        
        // "wcc" is one less than the group's idle visitor count.
        result_m.putAttribute("wcc", String.valueOf(group.countIdleVisitors() - 1));
        result_m.putAttribute("result", String.valueOf(rt.getCount()));
        
        s.send(result_m);
        
        // PICK message here
        if (!jid.equals("") && room != null && peer != null) {
            // A non-empty "dc" also sends a Pick with the room id and the visitor's sid to the
            // named staff member, when online and the room was found.
            Message pick = new Message("Pick");
            pick.putAttribute("r", String.valueOf(room.getRoomId()));
            pick.putAttribute("u", client.getSessionId());

            ChatServer server = LiveHelpServer.getInstance();
            server.getStaffDispatcher().lookup("Pick").handle(peer.getConnection(), pick);
        }
        // The session closes only after the reply is flushed.
        s.closeAfterFlush(0);
    }
}
