/*
 * Records a visitor's offline email. An unknown client is closed with close2(1). A client without
 * a staff client is ignored. Otherwise the trimmed "e" is stored, the request is echoed back as a
 * clone, and the connection closes after flushing.
 */
package unnamed;

import org.apache.log4j.Logger;

public class OfflineEmailHandler extends ClientCommandHandler {

    private static Logger logger20 = Logger.getLogger(OfflineEmailHandler.class);

    @Override
    public final void handle(ClientSession session, Object msg) {

	String email;

      Message request = (Message) msg;
      ChatClient client = this.findClient(session, msg);
      
      if ( client == null ) {
    	  logger20.error("error message from offineEmail, can't find the user");
    	  // Closes with argument 1, unlike the 0 used by other handlers.
    	  session.close2(1);

              return;
      }
      ChatClient staff = client.getStaffClient();
      if ( staff == null ) {
              return;
      }

              email = request.getAttribute("e").getValue().trim();
              client.setVisitorEmail(email);
              // The echo is sent before closeAfterFlush so that it is flushed before the close.
              session.send(request.clone());
              session.closeAfterFlush(0);
}

}
