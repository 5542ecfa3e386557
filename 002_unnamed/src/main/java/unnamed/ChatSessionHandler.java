/*
 * Prepares an HTTP connection for the chat server. It sets the session's response formatter,
 * keep-alive policy and reader idle time, and appends the HTTP codec and any supplied throttle
 * filters to the filter chain. Events are then passed to the listeners through the parent class.
 */
package unnamed;

import com.alsara.core.http.HttpProtocolSession;
import com.alsara.core.http.KeepAlivePolicy;
import com.alsara.core.http.StandardResponseFormatter;

import java.util.ArrayList;

import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.traffic.ReadThrottleFilter;
import org.apache.mina.filter.traffic.WriteThrottleFilter;

public final class ChatSessionHandler extends ListenerSessionHandler
{

	/**
	 * Reader idle time of 300 seconds (five minutes), handed to MINA's setReaderIdleTime.
	 */
	private int idleTimeout = 60 * 5;

	public ChatSessionHandler( ClientSession session, ArrayList listeners, ReadThrottleFilter filter,
	        WriteThrottleFilter writefilter, StandardResponseFormatter formatter, KeepAlivePolicy policy )
	{
		super( session, listeners );
		( (HttpProtocolSession) session ).setResponseFormatter( formatter );
		( (HttpProtocolSession) session ).setKeepAlivePolicy( policy );

		session.getSession().getConfig().setReaderIdleTime( idleTimeout );

		// Add the HTTP codec filter.
		session.getSession().getFilterChain().addLast( "codec",
		        new ProtocolCodecFilter( new HttpEncoderFactory() ) );
		
		// Each throttle filter is appended after the codec only when it is non-null; a null
		// argument leaves that filter out of the chain.
		if ( filter != null )
		{
			session.getSession().getFilterChain().addLast( "singleConnectionThrottleFilter", filter );
		}

		if ( writefilter != null )
		{
			session.getSession().getFilterChain().addLast( "writeThrottleFilter", writefilter );
		}
	}

}
