package unnamed;

import org.apache.log4j.Logger;
import org.jdom.Element;

public class PreferenceRequestHandler extends AbstractClientMessageHandler {

    private static final Logger logger3 = Logger.getLogger(PreferenceRequestHandler.class);

    public PreferenceRequestHandler() {

    }

    /**
     * Replies to a logged-in client with a copy of the group document's root element, renamed to
     * the request's name. Unknown or logged-out clients get no reply.
     */
    @Override
    public final void handle(ClientSession s, Object o) {
        Message m = (Message) o;
    
        ChatClient client = findUser(s, o);
        if (client == null) {
            return;
        }
        
        if (!client.isStaff()) {
            return;
        }
        
        ChatService group = client.getGroupRef();
        
        try {
            Element root = group.getDocument().getRootElement();
            // The root is cloned so the rename does not change the shared group document.
            Element element = (Element) root.clone();

            element.setName(m.getName());
            Services services = Services.getInstance();
            Message message = services.getCache().elementToMessage(element);
                    
            client.getConnection().send(message);
            
        }
        catch (Exception e1) {
            // Failures are logged at debug level only, and the client then receives no reply.
            logger3.debug("get preference error" + e1.getMessage());
        }
    }
}
