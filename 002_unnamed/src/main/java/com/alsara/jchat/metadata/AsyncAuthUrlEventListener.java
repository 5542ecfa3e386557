package com.alsara.jchat.metadata;

import com.alsara.core.util.EventDispatcher;
import com.alsara.core.util.LogEvent;
import com.alsara.core.util.LoggerAdapter;

import java.io.IOException;

import org.apache.http.HttpException;
import org.apache.http.nio.NHttpConnection;
import org.apache.http.nio.protocol.EventListener;
import org.apache.http.protocol.HttpContext;
import org.apache.log4j.Logger;

import unnamed.HttpSession;
import unnamed.ReplyStatus;
import unnamed.UrlAuthDispatcher;

/**
 * Turns HTTP connection failures into replies to the callback stored in the connection context,
 * sent on the UrlAuthDispatcher executor.
 */
public class AsyncAuthUrlEventListener implements EventListener
{
    private static final Logger logger;

    @Override
    public void connectionClosed(final NHttpConnection conn)
    {
    }

    @Override
    public void connectionOpen(final NHttpConnection conn)
    {
    }

    @Override
    public void connectionTimeout(final NHttpConnection conn)
    {
        final HttpContext context = conn.getContext();
        final HttpSession callback = (HttpSession)context.getAttribute("callback");
        // With no callback in the context nothing is sent or logged; handleResponse removes the
        // callback once it has taken over the reply.
        if (callback != null)
        {
            final String urlstr = (String)context.getAttribute("urlstr");
            final ReplyStatus loginresult = (ReplyStatus)context.getAttribute("loginresult");
            // The timeout path replies with code 10, set inside the task.
            final TimeoutCallbackTask task = new TimeoutCallbackTask(loginresult, callback);
            final UrlAuthDispatcher dispatcher = UrlAuthDispatcher.getInstance();
            dispatcher.getExecutor().execute(task);
            EventDispatcher.getInstance().dispatch(new LogEvent(new LoggerAdapter(logger), new StringBuilder("AsyncAuthUrl catched connection timeout error: -- ").append(urlstr).toString(), 2));
        }
    }

    @Override
    public void fatalIOException(final IOException ex, final NHttpConnection conn)
    {
        final HttpContext context = conn.getContext();
        final HttpSession callback = (HttpSession)context.getAttribute("callback");
        if (callback != null)
        {
            final String urlstr = (String)context.getAttribute("urlstr");
            final ReplyStatus loginresult = (ReplyStatus)context.getAttribute("loginresult");
            // The exception is not handed on; the task itself sets code 3 before sending.
            final FailureCallbackTask task = new FailureCallbackTask(loginresult, callback, null);
            final UrlAuthDispatcher dispatcher = UrlAuthDispatcher.getInstance();
            dispatcher.getExecutor().execute(task);
            EventDispatcher.getInstance().dispatch(new LogEvent(new LoggerAdapter(logger), new StringBuilder("AsyncAuthUrl catched fatal io exception error: ").append(ex).append(" -- ").append(urlstr).toString(), 2));
        }
    }

    @Override
    public void fatalProtocolException(final HttpException ex, final NHttpConnection conn)
    {
        final HttpContext context = conn.getContext();
        final HttpSession callback = (HttpSession)context.getAttribute("callback");
        if (callback != null)
        {
            final String urlstr = (String)context.getAttribute("urlstr");
            final ReplyStatus loginresult = (ReplyStatus)context.getAttribute("loginresult");
            // Unlike the other paths, code 3 is set here on the I/O thread before the task runs. A
            // callback stored without a loginresult would throw here.
            loginresult.setCode(3);
            final ProtocolErrorCallbackTask task = new ProtocolErrorCallbackTask(callback, loginresult, null);
            final UrlAuthDispatcher dispatcher = UrlAuthDispatcher.getInstance();
            dispatcher.getExecutor().execute(task);
            EventDispatcher.getInstance().dispatch(new LogEvent(new LoggerAdapter(logger), new StringBuilder("AsyncAuthUrl catched fatal protocol exception error: ").append(ex).append(" -- ").append(urlstr).toString(), 2));
        }
    }

    static {
        logger = Logger.getLogger(AsyncAuthUrlEventListener.class);
    }
}
