/*
 * Handles a staff client's request to switch the robot login. It checks the sender, then turns
 * remote control on or off depending on whether an account was given. It logs out the current
 * type-0 staff session and replaces it with one built from the message's account, password and
 * language. It then writes these settings into the config document and file, and replies with a
 * result flag.
 */
package unnamed;

import com.alsara.core.util.XmlUtil;
import com.alsara.jchat.AppConfig;
import com.alsara.jchat.LiveHelpServer;

import org.apache.log4j.Logger;

/**
 * 接待人员登录处理
 */
public class BotLoginCommand extends AbstractClientMessageHandler
{

	private static Logger log = Logger.getLogger( BotLoginCommand.class );

	public BotLoginCommand()
	{

	}

	@Override
	public final void handle( ClientSession session, Object message )
	{
		Message msg = (Message) message;

		// Find user
		ChatClient client = findUser( session, message );
		if ( client == null )
		{
			return;
		}
		// When the path config is a PolicyRequestHandler, only clients whose IP AppConfig reports
		// as reserved may go on; all others are dropped without a reply.
		if ( AppConfig.getPathConfig() instanceof PolicyRequestHandler
		        && !AppConfig.isReservedName( client.getIp() ) )
		{
			return;
		}
		if ( !client.isStaff() )
			return;
		ChatService group = client.getGroupRef();

		// Check if enable server remote control
		String account = msg.getAttribute( "account" ).getValue();

		// An empty account turns remote control off and empties the group's msn-monitor element,
		// handing the edited group document to ChatServerBootstrap.groups.onMessage under the
		// group id; any other account turns it on.
		if ( account.length() == 0 )
		{
			Message document = Services.getInstance().getCache().documentToMessage( group.document );
			Message msn = document.getChild( "msn-monitor" );

			msn.drainChildren();

			ChatServerBootstrap.groups.onMessage( group.getGroupId(), document );
			AppConfig.remoteControllerEnabled = false;
		}
		else
		{
			AppConfig.remoteControllerEnabled = true;
		}

		AppConfig.findStaffByType( 0 ).sendLogout();

		// Re-log in with new account
		String password = msg.getAttribute( "pwd" ).getValue();
		String language = msg.getAttribute( "lang" ).getValue();

		// The replacement session uses id "1", type 0 and the primary host and port. The old
		// type-0 entry is removed from staffSessions before this one is added, and only then is
		// the robot process started.
		StaffSession copy = new StaffSession( String.valueOf( 1 ), 0, account,
		        password, AppConfig.primaryHost, AppConfig.primaryServerPort, true );

		AppConfig.staffSessions.remove( AppConfig.findStaffByType( 0 ) );
		AppConfig.staffSessions.add( copy );

		LiveHelpServer.getInstance().startRobotProcess();

		// A pending session is attached to the new staff session only if one exists and is still
		// connected.
		ClientSession activeSession = AppConfig.pollPendingSession();

		if ( activeSession != null && activeSession.isConnected() )
			copy.setConnection( activeSession );

		AppConfig.setLanguage( language );

		// The stored config document is turned into a Message, edited, turned back into a document
		// and written to AppConfig.configFilePath, so the file holds the new enable flag, account,
		// password and language.
		Message config = Services.getInstance().getCache().documentToMessage( AppConfig.configDocument );
		Message remote = config.getChild( "remote-controller" );

		remote.putAttribute( "enable", AppConfig.remoteControllerEnabled ? "On" : "Off" );

		Message child = remote.getChild( "bot" );

		child.putAttribute( "account", account );
		child.putAttribute( "password", password );

		child = remote.getChild( "language" );
		child.putAttribute( "value", language );

		AppConfig.configDocument = Services.getInstance().getCodec().toDocument( config );
		XmlUtil.write( AppConfig.configDocument, AppConfig.configFilePath );

		// Reply to client with the login state
		Message reply = msg.clone();
		
		// The reply echoes the request with r=0 when a type-0 staff session is found and r=1
		// otherwise.
		if (AppConfig.findStaffByType( 0 )!= null)
			reply.putAttribute( "r", String.valueOf( 0 ) );
		else
			reply.putAttribute( "r", String.valueOf( 1 ) );
		
		client.getConnection().send( reply );
	}
}
