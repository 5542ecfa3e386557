/*
 * Adapts MINA's per-session callbacks to a list of IoSessionHandler listeners. Each event is
 * passed, in list order, to every listener along with the ClientSession this handler was built
 * for.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Iterator;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.handler.multiton.SingleSessionIoHandler;

public class ListenerSessionHandler implements SingleSessionIoHandler
{
	private ClientSession session;
	/**
	 * The constructor replaces this list with the caller's list object itself, not a copy, so
	 * later additions to that list also receive events.
	 */
	private ArrayList listeners = new ArrayList();
	
	public ListenerSessionHandler ( ClientSession session, ArrayList list )
	{
		this.session = session;
		this.listeners = list;
	}
	
	/**
	 * A listener that throws stops the loop, and the listeners after it do not receive that event.
	 */
	public void exceptionCaught( Throwable cause )
	{
		Iterator it = listeners.iterator();
		
		while( it.hasNext() )
		{
			( (IoSessionHandler )it.next() ).exceptionCaught( session, cause );
		}
	}

	public void messageReceived( Object message )
	{
		Iterator it = listeners.iterator();
		
		while( it.hasNext() )
		{
			( (IoSessionHandler )it.next() ).messageReceived( session, message );
		}
	}

	public void messageSent( Object message )
	{
		Iterator it = listeners.iterator();
		
		while( it.hasNext() )
		{
			( (IoSessionHandler )it.next() ).messageSent( session, message );
		}
	}

	public void sessionClosed()
	{
		Iterator it = listeners.iterator();
		
		while( it.hasNext() )
		{
			( (IoSessionHandler )it.next() ).sessionClosed( session );
		}
	}

	public void sessionCreated()
	{
		Iterator it = listeners.iterator();
		
		while( it.hasNext() )
		{
			( (IoSessionHandler )it.next() ).sessionCreated( session );
		}
	}

	public void sessionIdle( IdleStatus status )
	{
		// The IdleStatus is not forwarded; listeners receive only the session.
		Iterator it = listeners.iterator();
		
		while( it.hasNext() )
		{
			( (IoSessionHandler )it.next() ).sessionIdle( session );
		}
	}

	public void sessionOpened()
	{
		Iterator it = listeners.iterator();
		
		while( it.hasNext() )
		{
			( (IoSessionHandler )it.next() ).sessionOpened( session );
		}
	}
}
