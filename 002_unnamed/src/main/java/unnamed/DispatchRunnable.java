/*
 * Runs the owning client's I/O reactor with the given event dispatch on whatever thread executes
 * this runnable; execute blocks while the reactor runs, and an exception is logged through the
 * event dispatcher instead of ending the thread with it.
 */
package unnamed;

import com.alsara.core.util.EventDispatcher;
import com.alsara.core.util.LogEvent;
import com.alsara.core.util.LoggerAdapter;
import org.apache.http.nio.reactor.IOEventDispatch;

final class DispatchRunnable implements Runnable
{
	private AsyncAuthUrlClient owner;
	private final IOEventDispatch dispatch;

	DispatchRunnable(AsyncAuthUrlClient owner, IOEventDispatch dispatch)
	{
		this.owner = owner;
		this.dispatch = dispatch;
	}

	public final void run()
	{
		try
		{
			owner.reactor.execute(dispatch);
		}
		catch (Exception e)
		{
			EventDispatcher.getInstance().dispatch(new LogEvent(
					new LoggerAdapter(AsyncAuthUrlClient.log), "init reactor run thread catched error: " + e, 2));
		}
	}
}
