/*
 * Handles a visitor's disconnect message carrying a rating for a staff member. After taking the
 * session off the limiter, it resolves the group, staff and room. When that staff member recently
 * served the client, it updates the staff counters, sends a rating notice and logs it. The session
 * is closed on every path that returns normally.
 */
package unnamed;

import org.apache.log4j.Logger;

/**
 * 用户断线处理（反馈围观<->接待人员评价）
 */
public class UserDisconnectCommand implements MessageHandler
{
	private static Logger log = Logger.getLogger( UserDisconnectCommand.class );

	public UserDisconnectCommand()
	{

	}

	public final void handle( ClientSession session, Object message )
	{
		Message msg = (Message) message;

		// Remove from limiter
		if ( ConnectionLimiter.activeConnections.remove( session ) == null )
		{
			log.error( "Error connection command -- " + session.getAttachment() );
			session.close2( 0 );
			return;
		}
		// Find client and group
		String gid = msg.getAttribute( "g" ).getValue();
		String cid = msg.getAttribute( "client" ).getValue();
		// The display name is the nk attribute when present, otherwise the client id.
		String cname = cid;

		if ( msg.getAttribute( "nk" ) != null )
		{
			cname = msg.getAttribute( "nk" ).getValue();
		}
		
		String fname = msg.getAttribute( "staff" ).getValue();

		// Get staff's rate
		String rateStr = msg.getAttribute( "r" ).getValue();
		// Integer.parseInt throws NumberFormatException on non-numeric text, before the session is
		// closed.
		int rate = Integer.parseInt( rateStr );

		String dname = msg.getAttribute( "d" ).getValue();
		
		String sid = "";
		
		// sid is optional and defaults to an empty string.
		if(msg.getAttribute("sid")!=null)
			sid = msg.getAttribute( "sid" ).getValue();

		// Find group, update client info
		ChatService group = ChatService.lookup( gid );

		if ( group == null )
		{
			session.close2( 0 );
			return;
		}

		// A missing or closed group closes the session without updating anything.
		if ( !group.isOpen() )
		{
			session.close2( 0 );
			return;
		}

		ChatClient staff = group.findOnlineStaff( fname );

		Room room = group.findRoom( dname );
		// If found cid(client) belongs to fname(staff), update client info
		if ( staff != null && room != null )
		{
			// The counters and notice apply only when the client id is among the staff member's
			// recent names.
			if ( staff.hasRecentName( cid ) )
			{

				String host = null;
				try
				{
					host = session.getRemoteAddress().getHostAddress();
				}
				catch ( Exception e )
				{
					// If the remote address cannot be read, the notice is sent with an empty host.
					host = "";
				}

				// Sync rate
				staff.addSentCount( rate );
				// The rating is added through addSentCount and the missed count is incremented
				// before the notice goes out.
				staff.incrementMissedCount();

				RateHandler.sendRatingNotice( group, room, staff, cid, cname, host, rate, null, sid );

				log.info( "disconnected user " + cid + " rate " + fname + " credits " + rate );
			}
		}
		session.close2( 0 );
	}
}
