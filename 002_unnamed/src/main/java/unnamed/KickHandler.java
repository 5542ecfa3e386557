/*
 * Lets a staff client remove another client from a room. After permission and ownership checks, it
 * records the kick in the room and in the group database. A copy of the message, tagged with the
 * staff id, the target's session id and an admin flag, goes to the target's staff owner and to the
 * target, and the target's connection is then killed.
 */
package unnamed;

import com.alsara.jchat.AppConfig;
import org.apache.log4j.Logger;

public class KickHandler extends AbstractClientMessageHandler
{
	private static Logger logger = Logger.getLogger(KickHandler.class);

	public final void handle(ClientSession session, Object object)
	{
		Message kick = (Message)object;
		ChatClient client;

		if((client = findUser(session, object)) == null)
			return;
		
		// When the path config is a PolicyRequestHandler, only reserved user ids may kick;
		// otherwise any user found by findUser passes this check.
		if(AppConfig.getPathConfig() instanceof PolicyRequestHandler && !AppConfig.isReservedName(client.getUserId()))
			return;

		ChatService owner = client.getGroupRef();
		
		Room room;
		ChatClient peer;

		String staff = client.getUserId();
		String clientName = kick.getAttribute("client").getValue();
		
		if((room = owner.findRoom(kick.getAttribute("r").getValue())) == null)
			return;

		if((peer = room.getClientByName(clientName)) == null)
		{
			logger.debug("client is not online , ignore kick message");
			return;
		}

		// a client with a parent may only be kicked by that parent or by an admin
		if(!(peer.getStaffClient() == null || peer.getStaffClient().getUserId().equalsIgnoreCase(staff) || client.isAdmin()))
		{
			logger.debug("you can't kick others client");
			return;
		}

		String vn = client.getUserId();
		owner.getFilter();

		long time = System.currentTimeMillis();

		// New visitors are recorded by IP only; known visitors also get an access record and a
		// group event naming them.
		if(peer.isNewVisitor())
		{
			room.recordIp(peer.getIp());
			owner.getDatabase().onGroupStatus(owner.getGroupId(), 1, vn, time, 2, peer.getIp());
		}
		else
		{
			room.recordAccess(peer.getUserId(), peer.getIp());
			owner.getDatabase().onGroupEvent(owner.getGroupId(), 1, vn, time, 2, clientName);
			owner.getDatabase().onGroupStatus(owner.getGroupId(), 1, vn, time, 2, peer.getIp());
		}

		// Working on a copy keeps the added attributes off the message the caller passed in.
		kick = kick.clone();
		kick.putAttribute("staff", staff);
		kick.putAttribute("sid", peer.getSessionId());
		kick.putAttribute("isa", client.isAdmin() ? "1" : "0");

		if(peer.getStaffClient() != null)
		{
			peer.getStaffClient().getConnection().send(kick);
		}

		// A peer without its own connection is killed through its attachment instead.
		if(peer.getConnection() != null)
		{
			peer.getConnection().send(kick);
			SettingsRegistry.killConnection(peer.getConnection());				
		}
		else
		{
			SettingsRegistry.killConnection(peer.getAttachment());
		}

		client.incrementReplyCounter();
		logger.info("Staff " + staff + " kick client " + clientName);
	}
}
