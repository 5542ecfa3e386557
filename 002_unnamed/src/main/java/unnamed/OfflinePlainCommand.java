/*
 * Replies to an offline request with the client visitor info's plain value in a Plain message,
 * then closes the session once the reply is flushed.
 */
package unnamed;

import org.apache.log4j.Logger;

/**
 * 离线 Plain 请求处理
 */
public class OfflinePlainCommand extends ClientCommandHandler
{
	private static Logger log = Logger.getLogger( OfflinePlainCommand.class );

	@Override
	public final void handle( ClientSession session, Object message )
	{

		// Find user
		ChatClient client = findClient( session, message );

		// An unknown client is logged as an error and the session closed with code 1, without a
		// reply.
		if ( client == null )
		{
			log.error( "error message from offlinePlain, can't find the user" );
			session.close2( 1 );
			return;
		}
		ChatVisitorInfo info = client.getVisitorInfo();

		String plain = info.getPlain();

		// Send visitor info
		Message resultMessage = new Message( "Plain" );

		resultMessage.putAttribute( "p", plain );

		session.send( resultMessage );

		// closeAfterFlush lets the Plain reply reach the client before the connection closes.
		session.closeAfterFlush( 0 );
	}
}
