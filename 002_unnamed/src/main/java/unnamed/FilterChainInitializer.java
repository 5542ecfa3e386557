package unnamed;

import java.util.ArrayList;

import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.traffic.ReadThrottleFilter;
import org.apache.mina.filter.traffic.WriteThrottleFilter;

/**
 * This the general filter for mina, it will make those filters to filterchain which referneced to the mina SocketSession
 * @see ListenerSessionHandler
 * 
 *
 */
public final class FilterChainInitializer extends ListenerSessionHandler{
	private static ProtocolCodecFilter codecFilter = new ProtocolCodecFilter(
			new ChatCodecFactory());
	/**
	 * Constructor
	 * @param clientSession mina connection  {@link ClientSession}
	 * @param rejects list handed to the superclass
	 * @param filter1 {@link ReadThrottleFilter}
	 * @param filter2 {@link WriteThrottleFilter}
	 */
	public FilterChainInitializer(ClientSession clientSession,ArrayList rejects, ReadThrottleFilter filter1, WriteThrottleFilter filter2) {
		super(clientSession, rejects);
		clientSession.getSession().getFilterChain().addLast("codec", codecFilter);
		if(filter1!=null){
			clientSession.getSession().getFilterChain().addLast("connectionThrottleFilter", filter1);
		}
		if(filter2!=null){
			clientSession.getSession().getFilterChain().addLast("writeThrottleFilter",filter2);
		}
	}
}
