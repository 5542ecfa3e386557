package unnamed;

import com.alsara.jchat.AppConfig;
import org.apache.log4j.Logger;

public class KickHandler extends AbstractClientMessageHandler
{
	private static Logger logger = Logger.getLogger(KickHandler.class);

	public final void handle(ClientSession session, Object object)
	{
		Message e = (Message)object;
		ChatClient client;

		if((client = findUser(session, object)) == null)
			return;
		
		if(AppConfig.getServer() instanceof RestrictedChatServer && !AppConfig.isAllowed(client.getName()))
			return;

		ChatGroup owner = client.getGroup();
		
		Room room;
		ChatClient peer;

		String staff = client.getName();
		String clientName = e.getAttribute("client").getValue();
		
		if((room = owner.findRoom(e.getAttribute("r").getValue())) == null)
			return;

		if((peer = room.getClientByName(clientName)) == null)
		{
			logger.debug("client is not online , ignore kick message");
			return;
		}

		// a client with a parent may only be kicked by that parent or by an admin
		if(!(peer.getParent() == null || peer.getParent().getName().equalsIgnoreCase(staff) || client.isAdmin()))
		{
			logger.debug("you can't kick others client");
			return;
		}

		String vn = client.getName();
		owner.getFilter();

		long time = System.currentTimeMillis();

		if(peer.isRoomStaff())
		{
			room.recordIp(peer.getIp());
			owner.getDatabase().recordExit(owner.getGroupId(), 1, vn, time, 2, peer.getIp());
		}
		else
		{
			room.recordAccess(peer.getName(), peer.getIp());
			owner.getDatabase().recordEntry(owner.getGroupId(), 1, vn, time, 2, clientName);
			owner.getDatabase().recordExit(owner.getGroupId(), 1, vn, time, 2, peer.getIp());
		}

		e = (Message)e.clone();
		e.putAttribute("staff", staff);
		e.putAttribute("sid", peer.getSid());
		e.putAttribute("isa", client.isAdmin() ? "1" : "0");

		if(peer.getParent() != null)
		{
			peer.getParent().getConnection().send(e);
		    peer.getConnection().send(e);
		}

		if(peer.getConnection() != null)
		{
			SettingsRegistry.killConnection(peer.getConnection());				
		}
		else
		{
			SettingsRegistry.killConnection(peer.getRawSession());
		}

		client.finishKick();
		logger.info("Staff " + staff + " kick client " + clientName);
	}
}
