/*
 * Routes URL authentication requests to one of two asynchronous clients by URL scheme, and keeps
 * one shared thread pool reachable through getInstance and getExecutor.
 */
package unnamed;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import com.alsara.core.util.NamedThreadFactory;

/**
 * 
 * URL认证请求分派器
 *
 */
public final class UrlAuthDispatcher {

	private final static UrlAuthDispatcher INSTANCE = new UrlAuthDispatcher();

	/**
	 * With an unbounded queue the pool never grows past its five core threads, so the maximum of
	 * ten and the 300-second keep-alive have no effect.
	 */
	private final ExecutorService executor = new ThreadPoolExecutor(5, 10,
			300, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(),
			new NamedThreadFactory("url authentication dispatcher thread"));

	public static UrlAuthDispatcher getInstance() {
		return INSTANCE;
	}

	public final static void dispatch(String charset, String authUrl,
			HttpSession s, ReplyStatus resp) {
		if (authUrl.startsWith("https")) {
			AsyncAuthUrlClient.getInstance().requestAuthUrl(charset, authUrl, s, resp);
		} else {
			AsyncAuthUrlClient2.getInstance().requestAuthUrl(charset, authUrl, s, resp);
		}
	}

	/**
	 * @return the executor
	 */
	public final ExecutorService getExecutor() {
		return executor;
	}

}
