/*
 * Builds a new per-connection FilterChainInitializer for each MINA IoSession. The session is
 * wrapped in a FilteredSession with the factory's filters, and the factory's listeners and read
 * throttle are passed along with a null fourth argument. getHandler and createSessionHandler both
 * return this same kind of object, a fresh instance on each call.
 */
package unnamed;

import java.util.ArrayList;

import org.apache.mina.common.IoSession;
import org.apache.mina.filter.traffic.ReadThrottleFilter;
import org.apache.mina.handler.multiton.SingleSessionIoHandler;

@SuppressWarnings("unchecked")
final class HandlerFactory extends SessionHandlerFactory {

    /**
     * create session handler
     * @param session IoSession
     * @return FilterChainInitializer
     */
    private FilterChainInitializer newSessionHandler(final IoSession session) {

        final FilteredSession clientSession = new FilteredSession(session, getFilters());

        final ArrayList listeners = getListeners();
        final ReadThrottleFilter throttle = getThrottle();
        return new FilterChainInitializer(clientSession, listeners, throttle, null);
    }

    @Override
    public final SingleSessionIoHandler getHandler(final IoSession session) {
        return newSessionHandler(session);
    }

    @Override
    public final ListenerSessionHandler createSessionHandler(final IoSession session) {
        return newSessionHandler(session);
    }
    
}
