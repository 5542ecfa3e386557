package unnamed;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Handles a client login request. It reads the name, password and client settings from the
 * request, then passes authentication to the group's database with a callback that carries the
 * request and session.
 */
public class LoginRequestHandler extends ClientCommandHandler {
    
    private static SimpleDateFormat dateFormat =
        new SimpleDateFormat("yyyy-MM-dd");
    
    private static Logger logger = Logger.getLogger(LoginRequestHandler.class);
    
    public LoginRequestHandler() {
        
    }
    
    @Override
    public final void handle(ClientSession s, Object o) {
        
        Message request = (Message)o;
        
        // A request from a session with no matching client is closed without a reply.
        ChatClient client = findClient(s, o);
        if (client == null) {
            s.close2(0);
            return;
        }
        
        ChatService group = client.getGroupRef();
        
        String decodedPassword = null;
        String visitorName = "";
        String password = "";
        boolean encrypted = false;
        // the login context is not passed on
        new EmptyLoginContext();
        
        // An absent or empty "u" attribute gets a generated name that is unique within the group.
        if (request.getAttribute("u") != null &&
                request.getAttribute("u").getValue().length() != 0) {
            visitorName = request.getAttribute("u").getValue();
        }
        else {
            visitorName = group.generateUniqueName("guest");
        }

        if (request.getAttribute("p") != null) {
            
            password = request.getAttribute("p").getValue();
            // Only admin-only groups decode the password, and only when one was given. The decoded
            // value is trimmed before use.
            if (group.isEncrypted() == true && !password.equals("")) {
                
                decodedPassword = client.encodeField(password);
                password = decodedPassword.trim();
                logger.debug("decode passwd : ***");
            }
            
            // "md5" marks the password as already encoded only when it equals "1". It is read only
            // when "p" is present.
            if (request.getAttribute("md5") != null) {
                String md5 = request.getAttribute("md5").getValue();
                if (md5.equals("1")) {
                    encrypted = true;
                }
            }
        }
        
        if (request.getAttribute("tz") != null && request.getAttribute("tz").getValue() != null) {
            client.setTimezone(request.getAttribute("tz").getValue().trim());
        }
        
        if (request.getAttribute("lang") != null) {
            client.setLanguage(request.getAttribute("lang").getValue().trim());
        }
        
        // The result arrives later through the callback, so this method sends nothing to the
        // client.
        group.getDatabase().onAuthResult(null, visitorName, password, encrypted,
            new AuthUrlCallback(this, client, visitorName, password, encrypted, request, s));
        
    }
    
    /**
     * Builds and sends the login reply, then closes the session once it is flushed. Only results 0
     * and 15 reset the client, fill it from the request and register it as a visitor. Any other
     * result gets a reply holding just "result".
     */
    protected static void writeLoginResponse(ChatService group, ChatClient client,
                       int result, Message request, ClientSession session) {
        
        String l = "";
        String t = "";
        String dm = "";
        String o = "";
        String r = "";
        String k = "";
        String e = "";
        
        Message result_m = new Message("ClientLogin");
        
        if (result == 0 || result == 15) {
            
            if (request.getAttribute("l") != null) {
                l = request.getAttribute("l").getValue();
                // "l" arrives URL-encoded as UTF-8 and becomes the location (group key).
                l = ChatService.urlDecodeUtf8(l);
            }
            if (request.getAttribute("bt") != null) {
                t = request.getAttribute("bt").getValue();
            }
            if (request.getAttribute("dr") != null) {
                dm = request.getAttribute("dr").getValue();
            }
            if (request.getAttribute("os") != null) {
                o = request.getAttribute("os").getValue();
            }
            if (request.getAttribute("ref") != null) {
                r = request.getAttribute("ref").getValue();
            }
            if (request.getAttribute("keyword") != null) {
                k = request.getAttribute("keyword").getValue();
            }
            if (request.getAttribute("se") != null) {
                e = request.getAttribute("se").getValue();
            }
            if (request.getAttribute("md5") != null) {
                String md5 = request.getAttribute("md5").getValue();
                
                // the result of this check is not used
                if (md5.equals("1")) {
                    
                }
            }
            
            // The reset comes before the setters, so values from an earlier state are replaced
            // rather than kept.
            client.markVisitor();
            client.setLocation(l);
            client.setBrowser(t);
            client.setResolution(dm);
            client.setOsName(o);
            client.setRefUrl(r);
            client.setKeyword(k);
            client.setSearchEngine(e);
            client.setBrowserName(client.getSidText());
            
            group.putVisitor(client.getAttachment(), client);
            
            // get profile
            Message profile;
            profile = request.getChild("profile");
            if (profile != null) {
                client.setLastMessage(profile);
            }
            
            result_m.putAttribute("tz",
                String.valueOf(group.getFilter().getOffset()));
            
            // "ct" carries only the date part (yyyy-MM-dd) of the login time.
            Date loginTimeDate = new Date(client.getCreationTime());
            result_m.putAttribute("ct", dateFormat.format(loginTimeDate));
            
            group.getFilter();
            result_m.putAttribute("lt", String.valueOf(System.currentTimeMillis()));
            result_m.putAttribute("userid", client.getUserId());
            result_m.putAttribute("mml", String.valueOf(group.getMaxMessageLength()));
            
            // Clients below version 5.0 also get the broadcast slots. Items are added only under a
            // perpetual license; otherwise "ad" is sent with just its display flag.
            if (client.getRating() < 5.0) {
                Message ad = new Message("ad");
                ad.putAttribute("display", BroadcastItem.enabled?"1":"0");
                
                Set broadcastItems = group.getSlotKeys();
                Iterator it = broadcastItems.iterator();
                while(it.hasNext()) {
                    Integer key = (Integer) it.next();
                    BroadcastItem item = group.getSlot(key);
                    if (group.getFallbackSettings().getVersionInfo().isAdEnabled()){
                        ad.addChild(item.toXml());
                    }
                }
                result_m.addChild(ad);
            }
            
            // The client is added to the roster only when the group's online count is not zero.
            if (group.getOnlineCount() != 0) {
                group.roster.logEvent(client, 0);
            }
        }
            
        result_m.putAttribute("result", String.valueOf(result));
        
        // Result 15 also returns the session key as "cm".
        if (result == 15) {
            result_m.putAttribute("cm", client.getSidText());
        }
        
        session.send(result_m);
        session.closeAfterFlush(0);
        logger.info("client " + client.getUserId() +
                     " login -- " + result);
    }
}
