package unnamed;

/**
 * An adapter over {@link ProxoolConnector}
 * @see ProxoolConnector
 * 
 *
 */
public final class ServiceAdapter extends ProxoolConnector{
	/**
	 * 
	 * @param pc {@link PoolConfig}
	 */
	public ServiceAdapter(PoolConfig pc){
		super(pc);
	}
}
