/*
 * Runs the reactor held by an AsyncAuthUrlClient2, using the given IOEventDispatch, on whatever
 * thread calls run. Any exception from execute is posted to the EventDispatcher as a LogEvent at
 * level 2 instead of escaping, and run then returns.
 */
package unnamed;

import org.apache.http.nio.reactor.IOEventDispatch;

import com.alsara.core.util.EventDispatcher;
import com.alsara.core.util.LogEvent;
import com.alsara.core.util.LoggerAdapter;

/**
  * 运行Reactor的线程
  * 
  */
 final class ReactorRunnable implements Runnable {
        
    private AsyncAuthUrlClient2 reactor;
    
    private final IOEventDispatch dispatch;   
    
    ReactorRunnable(final AsyncAuthUrlClient2 reactor, final IOEventDispatch dispatch) {
        this.dispatch = dispatch;
        this.reactor = reactor;
    }
    
	/**
	 * @see java.lang.Runnable#run()
	 */
	public final void run() {
        try {   
            this.reactor.reactor.execute(this.dispatch);
        }catch (Exception ex) {
        	EventDispatcher.getInstance().post(new LogEvent(new LoggerAdapter(AsyncAuthUrlClient2.logger), "init reactor run thread catched error: "+ex,2));
        }
	}
 }
