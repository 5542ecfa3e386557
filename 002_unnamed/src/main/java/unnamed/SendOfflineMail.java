/*
 * Handles an offline mail submission. It takes the session off the connection limiter, looks up
 * the group and room, and builds an OfflineMessage with a random UUID, the client IP and the
 * URL-decoded body. It stores the mail unless the sender is staff in a moderated room, then
 * replies with a result code and closes.
 */
package unnamed;

import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * 离线邮件发送处理程序
 */
public final class SendOfflineMail extends ClientCommandHandler
{

	private static Logger log = Logger.getLogger(ClientInitHandler.class);

	@Override
	public final void handle( ClientSession session, Object message )
	{
		Message msg = (Message) message;

		// Remove from limiter
		if ( ConnectionLimiter.activeConnections.remove( session ) == null )
		{
			log.error( "Error connection command -- " + session.getAttachment() );
			session.close2( 1 );
			return;
		}

		String gid = msg.getAttribute( "g" ).getValue();

		ChatService group = ChatService.lookup( gid );

		Room room = null;

		{

			String rid = msg.getAttribute( "r" ).getValue();

			// An unknown room id is logged, and the method returns without a reply and without
			// closing the session.
			if ( ( room = group.findRoom( rid ) ) == null )
			{
				log.info( "failed to send offline mail -- error roomid :" + rid );
				return;
			}

		}

		String userName = msg.getAttribute( "u" ).getValue();
		String userEmail = msg.getAttribute( "e" ).getValue();
		String userQuestion = msg.getAttribute( "s" ).getValue();
		String msgTxt = msg.getAttribute( "m" ).getValue();
		String msgBody = ChatService.urlDecodeUtf8( msgTxt );

		// Result codes: 0 when the database accepts the mail, 2 when staff post in a moderated
		// room, and 1, the default, when storage fails.
		int result = 1;
		String clientIP = "";

		try
		{
			clientIP = session.getRemoteAddress().getHostAddress();
		}
		catch ( Exception e )
		{
			clientIP = "";
		}

		// An empty decoded body or an unresolvable client IP ends handling with no reply.
		if ( msgBody.length() == 0 || clientIP.length() == 0 )
		{
			return;
		}

		// Find user (the session already left the limiter above)
		ChatClient client = ChatClient.lookup( msg.getAttribute( "sid" ).getValue() );

		// Enter offline mail in database
		String trans_id = UUID.randomUUID().toString();

		OfflineMessage mail;

		// The mail records the group and room ids from the lookups and the current time in epoch
		// milliseconds.
		mail = new OfflineMessage( trans_id, group.getGroupId(), room.getRoomId(), userName, clientIP, userEmail,
		        userQuestion, msgBody, System.currentTimeMillis() );

		// Do not store when sent by a moderator
		if ( room.isModerated() && client != null && client.isStaff() )
			result = 2;
		else if ( group.getDatabase().onSession( mail ) )
			result = 0;

		// Send result to client
		Message resultMessage = new Message( "mail" );

		resultMessage.putAttribute( "result", result + "" );
		session.send( resultMessage );
		session.close2( 0 );

	}
}
