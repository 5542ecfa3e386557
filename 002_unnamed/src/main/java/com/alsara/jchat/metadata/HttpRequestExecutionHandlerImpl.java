package com.alsara.jchat.metadata;

import com.alsara.core.util.EventDispatcher;
import com.alsara.core.util.LogEvent;
import com.alsara.core.util.LoggerAdapter;

import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.nio.protocol.HttpRequestExecutionHandler;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

import unnamed.HttpExchange;
import unnamed.HttpStatusException;
import unnamed.HttpSession;
import unnamed.ReplyStatus;
import unnamed.UrlAuthDispatcher;

/**
 * Stores an HttpExchange's parts in the HTTP context, then passes the decoded reply to the
 * callback on the UrlAuthDispatcher executor.
 */
public class HttpRequestExecutionHandlerImpl implements HttpRequestExecutionHandler
{
    private static final Logger logger;

    public void initalizeContext(final HttpContext context, final Object attachment)
    {
        final HttpExchange exchange = (HttpExchange)attachment;
        // These five keys are read by handleResponse and AsyncAuthUrlEventListener and cleared in
        // finalizeContext.
        context.setAttribute("request", exchange.getRequest());
        context.setAttribute("callback", exchange.getOwner());
        context.setAttribute("charset", exchange.getCharset());
        context.setAttribute("urlstr", exchange.getUrl());
        context.setAttribute("loginresult", exchange.getResponse());
    }

    public HttpRequest submitRequest(final HttpContext context)
    {
        // The request is removed as it is taken, so it is submitted only once; a second call
        // returns null.
        return (HttpRequest)context.removeAttribute("request");
    }

    public void handleResponse(final HttpResponse response, final HttpContext context)
    {
        // Removing the callback keeps failure listeners that read this context from sending a
        // second reply.
        final HttpSession callback = (HttpSession) context.removeAttribute("callback");
        final String urlstr = (String)context.getAttribute("urlstr");
        final String charset = (String)context.getAttribute("charset");
        ReplyStatus loginresult = (ReplyStatus)context.getAttribute("loginresult");
        Exception exceptionCaught = null;
        final int statusCode = response.getStatusLine().getStatusCode();
        // Only 2xx statuses are decoded. Any other status, for example 302, sets code 3 and passes
        // an HttpStatusException.
        if (200 <= statusCode && statusCode < 300)
        {
            final HttpEntity entity = response.getEntity();
            try
            {
                final byte[] byteArray = EntityUtils.toByteArray(entity);
                // decode may return a different ReplyStatus, and that object is the one sent.
                loginresult = callback.decode(byteArray, urlstr, charset, loginresult);
            }
            catch (Exception e)
            {
                exceptionCaught = e;
                loginresult.setCode(3);
                EventDispatcher.getInstance().dispatch(new LogEvent(new LoggerAdapter(logger), new StringBuilder("AsyncAuthUrl handleResponse catched error: ").append(e).append(" -- ").append(urlstr).toString(), 2));
            }
        }
        else
        {
            final String log = new StringBuilder("AsyncAuthUrl http request error, statusCode: ").append(statusCode).append(", please verify the url -- ").append(urlstr).toString();
            exceptionCaught = new HttpStatusException(log);
            loginresult.setCode(3);
            EventDispatcher.getInstance().dispatch(new LogEvent(new LoggerAdapter(logger), log, 2));
        }
        if (callback != null)
        {
            try
            {
                final ResponseCallbackTask task = new ResponseCallbackTask(callback, loginresult, exceptionCaught);
                final UrlAuthDispatcher dispatcher = UrlAuthDispatcher.getInstance();
                dispatcher.getExecutor().execute(task);
            }
            catch (Exception e)
            {
                EventDispatcher.getInstance().dispatch(new LogEvent(new LoggerAdapter(logger), new StringBuilder("AsyncAuthUrl execute callback task error: ").append(e).toString(), 2));
            }
        }
    }

    public void finalizeContext(final HttpContext context)
    {
        // Clears every key set in initalizeContext so the context keeps nothing after the exchange
        // ends.
        if (context != null)
        {
            context.removeAttribute("request");
            context.removeAttribute("callback");
            context.removeAttribute("charset");
            context.removeAttribute("urlstr");
            context.removeAttribute("loginresult");
        }
    }

    static {
        logger = Logger.getLogger(HttpRequestExecutionHandlerImpl.class);
    }
}
