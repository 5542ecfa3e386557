/*
 * Starts an admin's monitoring, in one of two modes. A non-empty "tid" fetches a transcript batch
 * from any online staff member. Otherwise "client" and "r" name a user in a room, who is linked to
 * the admin both ways. Both modes reply with a clone of the request and a "result" of 0, or 1 when
 * nothing was found.
 */
package unnamed;

import java.util.Iterator;

import org.apache.log4j.Logger;

public class StartMonitorHandler extends AbstractClientMessageHandler {


    private static final Logger logger = Logger.getLogger(StartMonitorHandler.class);
    
    @Override
    public final void handle(ClientSession session, Object msg) {

    	String tid, sid;
    	int result;
      Message request = (Message) msg;
      ChatClient myself = this.findUser(session, msg);
      if ( myself == null ) {
              return;
      }
      if ( !myself.isAdmin() ) {
      	return;
      }
      result = 0;
      ChatService group = myself.getGroupRef();

      tid = "";
      if ( request.getAttribute("tid") != null ) {
              tid = request.getAttribute("tid").getValue();
      }
      // Transcript mode returns early, so it neither links users nor logs.
      if ( tid.length() != 0 ) {
              MessageBatch trans = null;
              ChatClient[] array = group.getOnlineStaffArray();
              // The first online staff member holding a batch with this id wins.
              for ( ChatClient usr : array ) {
                      MessageBatch batch = usr.getBatch(tid);
                      if ( batch != null ) {
                              trans = batch;
                              break;
                      }
              }
              // The tag is added even when no batch is found.
              myself.addTag(tid);
              Message r = request.clone();
              if ( trans != null ) {
                      Iterator iterator = trans.iterator();
                      while ( iterator.hasNext() ) {
                      	r.addChild(((TcRecord) iterator.next()).toParams());
                      }
              } else {
            	   //transaction doesn't exist
                      result = 1;
              }
              r.putAttribute("result", ""+result);
              myself.getConnection().send(r);
              return;
      }
      // Client mode needs "client" and "r"; only "tid" is optional.
      sid = request.getAttribute("client").getValue();

      ChatClient theUser = null;
      String rid = request.getAttribute("r").getValue();
      Room room = group.findRoom(rid);
      if ( room == null ) {
              result = 1;
      } else {
              theUser = room.getClientBySid(sid);
              // A client not in the room or without sessions cannot be monitored and yields result 1.
              if ( theUser == null || theUser.getStaffCount() == 0 ) {
                      //user has no session
                      result = 1;
              } else {
	              // Links both ways: the admin joins the user's list, and the user joins the
	              // admin's list.
	              theUser.addIpClient(myself);
	              myself.addNickClient(theUser);
              }
      }
      
      Message r = request.clone();
      r.putAttribute("result", ""+result);

      if ( result == 0 && theUser != null ) {
		      //set monitor history
		      if ( theUser.getPages().size() > 0 ) {
		              
		              if ( theUser.getPages().size() > 0 ) {
			                  int i = 0;
			                  int newIdx = 0;
			                  // At most the last 15 pages are attached, oldest first. Example: 20
			                  // pages give start 5 and pages 5 to 19. 8 pages give -7, clamped to
			                  // 0, so all 8 are attached.
			                  newIdx = theUser.getPages().size() - 15;
			                  if ( newIdx < 0 ) newIdx = 0;
			          
			                  for ( i=newIdx; i < theUser.getPages().size(); i++ ) {
			                	  	Message rec = (Message) theUser.getPages().get(i);
			                          r.addChild(rec);
			                  }
		              }
		              
		      }
      }
      myself.getConnection().send(r);
      
      logger.info("admin "+myself.getUserId()+" start monitor -- "+result);
      
}

}
