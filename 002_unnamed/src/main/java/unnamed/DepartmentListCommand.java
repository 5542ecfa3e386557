/*
 * Answers a client's room-list request with a DeptList message. The message holds the group's
 * rooms XML and an ad element whose display flag follows BroadcastItem.enabled and which lists the
 * group's slot items.
 */
package unnamed;

import java.util.Iterator;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * 聊天室列表
 */
public class DepartmentListCommand extends AbstractClientMessageHandler
{
	private static Logger log = Logger.getLogger( DepartmentListCommand.class );

	@Override
	public final void handle( ClientSession session, Object message )
	{
		// Find user
		ChatClient client = findUser( session, message );
		if ( client == null )
		{
			return;
		}
		ChatService group = client.getGroupRef();

		Message resultMessage = new Message( "DeptList" );

		resultMessage.addChild( group.buildRoomsXml() );
		
		Message ad = new Message("ad");
		ad.putAttribute("display", BroadcastItem.enabled?"1":"0");
		
		// Slot keys are cast to Integer, so the group must key its slots with Integer values.
		Set keys = group.getSlotKeys();
		Iterator it = keys.iterator();
		
		BroadcastItem item = null;
		while (it.hasNext()) {
			Integer key = (Integer)it.next();
			item = group.getSlot(key);
			// The test reads the group's version info, not the item, so when ads are off in that
			// info no slot item is added at all.
			if (!group.getFallbackSettings().getVersionInfo().isAdEnabled())
				continue;
			ad.addChild(item.toXml());
		}
		
		resultMessage.addChild(ad);
		
		client.getConnection().send( resultMessage );
	}
}
