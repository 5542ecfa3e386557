/*
 * Ends an admin's monitoring of a client. Non-admins and unknown users are ignored silently. The
 * client is found by the "u" sid among the admin's monitored clients, and both links set up by
 * StartMonitorHandler are removed.
 */
package unnamed;

import org.apache.log4j.Logger;

public class RemoveMonitorHandler extends AbstractClientMessageHandler {

    private static final Logger logger18 = Logger.getLogger(RemoveMonitorHandler.class);
    
    @Override
    public final void handle(ClientSession session, Object msg) {


      Message request = (Message) msg;
      ChatClient client = this.findUser(session, msg);
      if ( client == null ) {
              return;
      }
      if ( !client.isAdmin() ) {
      	return;
      }
      String admin = client.getUserId();
      
      String sid = request.getAttribute("u").getValue();
      ChatClient monitored = client.findNickClient(sid);
      if ( monitored != null ) {
              // Removal uses ids: the admin's user id on the monitored side and the sid on the
              // admin side.
              monitored.removeIpClient(admin);
              client.removeNickClient(sid);
              logger18.info("admin "+admin+" remove monitor client "+sid);
      }
}

}
