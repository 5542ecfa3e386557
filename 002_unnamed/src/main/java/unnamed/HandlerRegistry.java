/*
 * Keeps a concurrent map of ChatSession handlers keyed by lower-cased object name. It sends a
 * message to each registered handler, and on disposal kills every handler's connection and empties
 * the map.
 */
package unnamed;

import java.util.concurrent.ConcurrentHashMap;

public final class HandlerRegistry
{
	private ConcurrentHashMap	handlers	= new ConcurrentHashMap();
	private String name = "";

	public final void register( String objectName, ChatSession handler )
	{
		// Names are matched case-insensitively; registering an existing name replaces its handler.
		handlers.put( objectName.toLowerCase(), handler );
	}

	public final void unregister( String objectName )
	{
		handlers.remove( objectName.toLowerCase() );
	}

	public final ChatSession[] getHandlers()
	{
		return (ChatSession[]) handlers.values().toArray( new ChatSession[0] );
	}

	public final int size()
	{
		return handlers.size();
	}

	public final void dispatch( Message message )
	{
		// Works on an array snapshot, so handlers registered or removed during the loop do not
		// change this delivery.
		ChatSession[] entryHandlers = getHandlers();
		int total = entryHandlers.length;

		if ( total > 0 )
		{
			ChatSession sess;
			for ( int x = 0; x < total; x++ )
			{
				sess = entryHandlers[x];
				sess.send( message );
			}
		}
	}
	
	public final void lowerCaseName()
	{
		name = name.toLowerCase();
	}
	
	public final String getName()
	{
		return name;
	}
	
	public final void disposeAll()
	{

		ChatSession[] entryHandlers = getHandlers();
		int total = entryHandlers.length;

		if ( total > 0 )
		{
			ChatSession sess;
			for ( int x = 0; x < total; x++ )
			{
				try
				{
					sess = entryHandlers[x];
					// Requests that are FilteredSession instances are killed by request, others by
					// owner. Each failure is swallowed so the remaining handlers are still
					// processed.
					if(sess.getRequest() instanceof FilteredSession)
						SettingsRegistry.killConnection( sess.getRequest() );
					else
						SettingsRegistry.killConnection( sess.getOwner() );
				}
				catch ( Exception e )
				{
				}
			}
			
			handlers.clear();
		}

	}
}
