/*
 * Routes an HTTP request by the command segment of its URI path to the handler that the next chain
 * link looks up. Only UploadHandler handlers run here, and accept returns true only when one did.
 */
package unnamed;

import org.apache.asyncweb.common.HttpRequest;

import com.alsara.core.http.RequestPath;

public final class HttpRouter extends ChainLink {

    @Override
    public final boolean accept(ClientSession session, Object arg) {
        boolean result = false;
        HttpRequest request = (HttpRequest) arg;

        RequestPath path = new RequestPath(request
                .getRequestUri().getPath());

        String segment = path.getCommand();

        MessageHandler handler;

        if ((handler = (getNext()).lookup(segment)) != null) {
            if (handler instanceof UploadHandler) {
                handler.handle(session, arg);
                result = true;
            }
        }
        return result;
    }

}
