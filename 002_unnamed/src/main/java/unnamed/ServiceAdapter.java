package unnamed;

/**
 * An adapter over {@link ConnectionSource}
 * @see ConnectionSource
 * 
 *
 */
public final class ServiceAdapter extends ConnectionSource{
	/**
	 * 
	 * @param pc {@link PoolConfig}
	 */
	public ServiceAdapter(PoolConfig pc){
		super(pc);
	}
}
