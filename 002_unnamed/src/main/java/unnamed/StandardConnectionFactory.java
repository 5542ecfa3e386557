/*
 * Adds no behavior to ProxoolConnector; its constructor only passes config up.
 */
package unnamed;

public final class StandardConnectionFactory extends ProxoolConnector
{
	
	public StandardConnectionFactory(PoolConfig config) 
	{
		super(config);
	}

}
