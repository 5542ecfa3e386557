/*
 * Base for MINA factories that create one ListenerSessionHandler per IoSession. It holds the
 * listener and filter lists and a read throttle that subclasses can hand to the handlers they
 * build.
 */
package unnamed;

import java.util.ArrayList;

import org.apache.mina.common.IoSession;
import org.apache.mina.filter.traffic.ReadThrottleFilter;
import org.apache.mina.handler.multiton.SingleSessionIoHandler;
import org.apache.mina.handler.multiton.SingleSessionIoHandlerFactory;

public abstract class SessionHandlerFactory implements SingleSessionIoHandlerFactory
{
	private ArrayList listeners = new ArrayList();
	private ReadThrottleFilter throttle = null;
	private ArrayList filters = new ArrayList();
	
	public abstract ListenerSessionHandler createSessionHandler( IoSession session );
	
	public final ReadThrottleFilter getThrottle(){
		return this.throttle;
	}
	
	public final void addListener( IoSessionHandler listener )
	{
		this.listeners.add( listener );
	}
	
	/**
	 * Returns the live list, not a copy, so changes made through it are seen by this factory.
	 */
	public final ArrayList getListeners()
	{
		return this.listeners;
	}
	
	public final ArrayList getFilters(){
		return this.filters;
	}
	
    /**
     * MINA calls this once per session; the handler comes from the subclass's
     * createSessionHandler.
     */
    public SingleSessionIoHandler getHandler(IoSession session) {
        return createSessionHandler(session);
    }
}
