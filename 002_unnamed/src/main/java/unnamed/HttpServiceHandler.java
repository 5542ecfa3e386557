/*
 * Sends an HTTP request to the handler named by its path's command, falling back to "fileservice".
 * It handles the request and returns true only when that handler is a FileService; any other
 * result returns false.
 */
package unnamed;

import org.apache.asyncweb.common.HttpRequest;

import com.alsara.core.http.RequestPath;

public final class HttpServiceHandler extends ChainLink {

    @Override
    public final boolean accept(ClientSession session, Object message) {
        HttpRequest request = (HttpRequest) message;
        String path = request.getRequestUri().getPath();
        RequestPath rp = new RequestPath(path);
        String serviceName = rp.getCommand();
        MessageHandler handler = super.getNext().lookup(serviceName);
        if (handler == null) {
            // fall back to the file service
            handler = super.getNext().lookup("fileservice");
        }

        if (!(handler instanceof FileService)) {
            handler = null;
        }
        if (handler != null) {
            handler.handle(session, message);
            return true;
        }
        return false;
    }
}
