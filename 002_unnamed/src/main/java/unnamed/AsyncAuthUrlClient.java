package unnamed;

import com.alsara.core.util.EventDispatcher;
import com.alsara.core.util.LogEvent;
import com.alsara.core.util.LoggerAdapter;
import com.alsara.jchat.metadata.AsyncAuthUrlEventListener;
import com.alsara.jchat.metadata.HttpRequestExecutionHandlerImpl;

import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestFactory;
import org.apache.http.MethodNotSupportedException;
import org.apache.http.impl.DefaultConnectionReuseStrategy;
import org.apache.http.impl.DefaultHttpRequestFactory;
import org.apache.http.impl.nio.reactor.DefaultConnectingIOReactor;
import org.apache.http.impl.nio.SSLClientIOEventDispatch;
import org.apache.http.nio.protocol.BufferingHttpClientHandler;
import org.apache.http.nio.reactor.ConnectingIOReactor;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpProcessor;
import org.apache.http.protocol.RequestConnControl;
import org.apache.http.protocol.RequestContent;
import org.apache.http.protocol.RequestExpectContinue;
import org.apache.http.protocol.RequestTargetHost;
import org.apache.http.protocol.RequestUserAgent;
import org.apache.log4j.Logger;

/**
 * Singleton that owns one connecting I/O reactor and its dispatch thread; every auth-URL request
 * goes through it.
 */
public class AsyncAuthUrlClient {

	private static final AsyncAuthUrlClient instance = new AsyncAuthUrlClient();
	final static Logger log = Logger.getLogger(AsyncAuthUrlClient.class);

	ConnectingIOReactor reactor = null;
	private Thread reactorThread = null;

	private final HttpRequestFactory requestFactory = new DefaultHttpRequestFactory();

	/**
	 * Shuts down any existing reactor and joins its thread before building a new one, so only one
	 * dispatch thread runs at a time. Errors while stopping the old one are ignored, and a failed
	 * rebuild is only logged.
	 */
	private void initReactor() {
		if (reactor != null)
			try {
				reactor.shutdown();
			} catch (Exception e) {
				
			}
		if (reactorThread != null)
			try {
				reactorThread.join();
			} catch (Exception e) {
			}
		HttpParams params = new BasicHttpParams();
		// Timeouts are in milliseconds: 30 * 1000 = 30 s for reads and for connecting. The buffer
		// is 8 * 1024 = 8192 bytes.
		params.setIntParameter("http.socket.timeout", 30 * 1000);

		params.setIntParameter("http.connection.timeout", 30 * 1000);

		params.setIntParameter("http.socket.buffer-size", 8 * 1024);

		params.setBooleanParameter("http.connection.stalecheck", false);

		params.setBooleanParameter("http.tcp.nodelay", true);
		try {
			// Two I/O worker threads serve all connections.
			reactor = new DefaultConnectingIOReactor(2, params);
			BasicHttpProcessor httpProc = new BasicHttpProcessor();
			httpProc.addInterceptor(new RequestContent());

			httpProc.addInterceptor(new RequestTargetHost());

			httpProc.addInterceptor(new RequestConnControl());

			httpProc.addInterceptor(new RequestUserAgent());

			httpProc.addInterceptor(new RequestExpectContinue());
			BufferingHttpClientHandler handler = new BufferingHttpClientHandler(httpProc,
					new HttpRequestExecutionHandlerImpl(),
					new DefaultConnectionReuseStrategy(), params);
			handler.setEventListener(new AsyncAuthUrlEventListener());

			// Passing nulls to init makes the JSSE defaults supply the key managers, trust
			// managers and random source.
			SSLContext sslcontext = SSLContext.getInstance("TLSv1.2");
			sslcontext.init(null, null, null);
			SSLClientIOEventDispatch ioEventDispatch = new SSLClientIOEventDispatch(
					handler, sslcontext, params);
			this.reactorThread = new Thread(new DispatchRunnable(this,
					ioEventDispatch));
			this.reactorThread.setName("SSLAuthUrlSelector");
			// The thread is started last, after the handler and SSL dispatch are fully built.
			this.reactorThread.start();
		} catch (Exception e) {
			EventDispatcher.getInstance().dispatch(
					new LogEvent(new LoggerAdapter(log),
							"init reactor method catched error: " + e,
							2));
		}
	}

	private AsyncAuthUrlClient() {
		super();
		initReactor();
	}

	public static AsyncAuthUrlClient getInstance() {
		return instance;
	}

	/**
	 * Sends a GET for url, carrying session, charset and response in the exchange. On failure the
	 * response is sent back through the session as it stands, except when the reactor was shut
	 * down.
	 */
	public final void requestAuthUrl(String charset, String url,
			HttpSession session, ReplyStatus response) {
		try {
			URL helper = new URL(url);
			final String hostname = helper.getHost();
			// -1 means the URL has no explicit port, so the scheme default is used (443 for https,
			// 80 for http).
			final int port = helper.getPort() == -1 ? helper.getDefaultPort()
					: helper.getPort();

			final InetSocketAddress remote = new InetSocketAddress(hostname, port);

			HttpRequest req = this.requestFactory.newHttpRequest("GET", helper
					.getFile());
			req.setHeader("Host", hostname);
			req.setHeader("Connection", "close");
			reactor.connect(remote, null, new HttpExchange(req, session,
					charset, url, response), new AsyncAuthCallback(response));
			// At log level 3 the per-request line is not logged.
			if (com.alsara.jchat.AppConfig.logMode != 3)
				EventDispatcher.getInstance().dispatch(
						new LogEvent(new LoggerAdapter(log),
								"AsyncAuthUrl request the url: " + url,
								3));
			return;
		} catch (MalformedURLException me) {
			EventDispatcher.getInstance().dispatch(
					new LogEvent(new LoggerAdapter(log),
							"AsyncAuthUrl catched malformed url error: " + me
									+ " -- " + url, 2));
		} catch (MethodNotSupportedException e) {
			EventDispatcher.getInstance().dispatch(
					new LogEvent(new LoggerAdapter(log),
							"AsyncAuthUrl catched method not supported error: "
									+ e + " -- " + url, 2));
		} catch (Exception e) {
			EventDispatcher.getInstance().dispatch(
					new LogEvent(new LoggerAdapter(log),
							"AsyncAuthUrl catched error: " + e + " -- " + url,
							2));
			if (e instanceof IllegalStateException) {
				if (e.getMessage() != null && e.getMessage().indexOf("shut down") != -1) {
					// the reactor was shut down: rebuild it and send the request again
					initReactor();
					requestAuthUrl(charset, url, session, response);
					// Returning here skips the fallback send below, because the retried call sends
					// for itself.
					return;
				}
			}
		}
		// Reached only after a failure that caused no retry.
		session.send(response);
	}
}
