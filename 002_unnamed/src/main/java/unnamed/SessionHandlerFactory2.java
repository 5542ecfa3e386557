package unnamed;

import java.util.ArrayList;

import org.apache.mina.common.IoSession;
import org.apache.mina.filter.traffic.ReadThrottleFilter;
import org.apache.mina.handler.multiton.SingleSessionIoHandler;

import com.alsara.core.http.HttpProtocolSession;
import com.alsara.core.http.KeepAlivePolicy;
import com.alsara.core.http.StandardResponseFormatter;

/**
 * http连接由这里进行处理
 */
final class SessionHandlerFactory2 extends HttpHandlerBase {

	/**
	 * Each call wraps the session in a new HttpProtocolSession and builds a new handler. The
	 * listeners, rate filter, formatter and keep-alive policy come from the base class.
	 */
	private ChatSessionHandler createHandler(IoSession session) {
		HttpProtocolSession msgSession = new HttpProtocolSession(session);

		ArrayList listeners = getListeners();
		ReadThrottleFilter rateFilter = getThrottle();
		StandardResponseFormatter formatter = getResponseFormatter();
		KeepAlivePolicy keepAlive = getCache();
		return new ChatSessionHandler(msgSession, listeners,
				rateFilter, null, formatter, keepAlive);
	}

	/**
	 * 每一个会话一个实例
	 */
	@Override
	public final SingleSessionIoHandler getHandler(IoSession session) {
		return createHandler(session);
	}

	@Override
	public final ListenerSessionHandler createSessionHandler(IoSession session) {
		return createHandler(session);
	}
}
