package unnamed;

import com.alsara.jchat.AppConfig;
import com.alsara.core.util.EventDispatcher;
import com.alsara.core.util.LogEvent;
import com.alsara.core.util.LoggerAdapter;
import com.alsara.jchat.metadata.AsyncAuthUrlEventListener;
import com.alsara.jchat.metadata.HttpRequestExecutionHandlerImpl;

import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestFactory;
import org.apache.http.MethodNotSupportedException;
import org.apache.http.impl.DefaultConnectionReuseStrategy;
import org.apache.http.impl.DefaultHttpRequestFactory;
import org.apache.http.impl.nio.DefaultClientIOEventDispatch;
import org.apache.http.impl.nio.reactor.DefaultConnectingIOReactor;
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

public final class AsyncAuthUrlClient2
{
	private static final AsyncAuthUrlClient2 instance = new AsyncAuthUrlClient2();

	private void initReactor()
	{
		if (reactor != null)
		{
			try
			{
				reactor.shutdown();
			}
			catch (Exception error)
			{
				// ignore
			}
		}
		if (reactorThread != null)
		{
			try
			{
				reactorThread.join();
			}
			catch (Exception error)
			{
				// ignore
			}
		}
		HttpParams reactorParams = new BasicHttpParams();
		reactorParams.setIntParameter("http.socket.timeout", 30000);
		reactorParams.setIntParameter("http.connection.timeout", 30000);
		reactorParams.setIntParameter("http.socket.buffer-size", 8192);
		reactorParams.setBooleanParameter("http.connection.stalecheck", false);
		reactorParams.setBooleanParameter("http.tcp.nodelay", true);
		try
		{
			reactor = new DefaultConnectingIOReactor(2, reactorParams);
			BasicHttpProcessor httpproc = new BasicHttpProcessor();
			httpproc.addInterceptor(new RequestContent());
			httpproc.addInterceptor(new RequestTargetHost());
			httpproc.addInterceptor(new RequestConnControl());
			httpproc.addInterceptor(new RequestUserAgent());
			httpproc.addInterceptor(new RequestExpectContinue());
			BufferingHttpClientHandler handler = new BufferingHttpClientHandler(httpproc, new HttpRequestExecutionHandlerImpl(),
					new DefaultConnectionReuseStrategy(), reactorParams);
			handler.setEventListener(new AsyncAuthUrlEventListener());
			DefaultClientIOEventDispatch ioEventDispatch = new DefaultClientIOEventDispatch(handler, reactorParams);
			reactorThread = new Thread(new ReactorRunnable(this, ioEventDispatch));
			reactorThread.setName("AuthUrlSelector");
			reactorThread.start();
		}
		catch (Exception e)
		{
			EventDispatcher.getInstance().dispatch(new LogEvent(new LoggerAdapter(logger), "init reactor catched error: " + e, 2));
		}
	}

	private AsyncAuthUrlClient2()
	{
		initReactor();
	}

	public static AsyncAuthUrlClient2 getInstance()
	{
		return instance;
	}

	public final void requestAuthUrl(String charset, String url, HttpSession channel, ReplyStatus messagesReply)
	{
		try
		{
			URL requestURL = new URL(url);
			String hostname = requestURL.getHost();
			int port = requestURL.getPort() == -1 ? requestURL.getDefaultPort() : requestURL.getPort();
			InetSocketAddress address = new InetSocketAddress(hostname, port);
			HttpRequest request = requestFactory.newHttpRequest("GET", requestURL.getFile());
			request.setHeader("Host", hostname);
			request.setHeader("Connection", "close");
			HttpExchange exchange = new HttpExchange(request, channel, charset, url, messagesReply);
			reactor.connect(address, null, exchange, new AsyncAuthCallback(messagesReply));
			if (AppConfig.logMode != 3)
				EventDispatcher.getInstance().dispatch(new LogEvent(new LoggerAdapter(logger), "AsyncAuthUrl request the url: " + url, 3));
			return;
		}
		catch (MalformedURLException mue)
		{
			EventDispatcher.getInstance().dispatch(new LogEvent(new LoggerAdapter(logger), "AsyncAuthUrl catched malformed url error: " + mue + " -- " + url, 2));
		}
		catch (MethodNotSupportedException mnse)
		{
			EventDispatcher.getInstance().dispatch(new LogEvent(new LoggerAdapter(logger), "AsyncAuthUrl catched method not supported error: " + mnse + " -- " + url, 2));
		}
		catch (Exception e)
		{
			EventDispatcher.getInstance().dispatch(new LogEvent(new LoggerAdapter(logger), "AsyncAuthUrl catched error: " + e + " -- " + url, 2));
			// the reactor was shut down: rebuild it and retry
			if (e instanceof IllegalStateException && e.getMessage() != null && e.getMessage().indexOf("shut down") != -1)
			{
				initReactor();
				requestAuthUrl(charset, url, channel, messagesReply);
				return;
			}
		}
		channel.send(messagesReply);
	}

	static final Logger logger = Logger.getLogger(AsyncAuthUrlClient2.class);
	ConnectingIOReactor reactor = null;
	private Thread reactorThread = null;
	private final HttpRequestFactory requestFactory = new DefaultHttpRequestFactory();

}
