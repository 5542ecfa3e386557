/*
 * Maps message type keys to handlers; registering a key again replaces its handler, and unknown
 * types look up null.
 */
package unnamed;

import java.util.HashMap;

public final class HandlerRegistry2
{
	private HashMap handlers = new HashMap();

	public final void register(String key, MessageHandler h)
	{
		handlers.put(key, h);
	}

	public final MessageHandler lookup(String type)
	{
		return (MessageHandler)handlers.get(type);
	}
}
