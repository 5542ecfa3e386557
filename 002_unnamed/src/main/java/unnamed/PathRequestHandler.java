/*
 * Takes the command from the HTTP request path with RequestPath and looks it up in the next chain
 * link. The request is handled and true returned only when the handler found is an HttpApiHandler;
 * otherwise the method returns false.
 */
package unnamed;

import org.apache.asyncweb.common.HttpRequest;

import com.alsara.core.http.RequestPath;

public final class PathRequestHandler extends ChainLink {	
	@Override
	public final boolean accept(unnamed.ClientSession session, Object msg) {
        // msg must be an HttpRequest, or this cast throws ClassCastException.
        HttpRequest req = (HttpRequest) msg;
		
        String fullPath = req.getRequestUri().getPath();
        RequestPath path = new RequestPath(fullPath);
		
        String key = path.getCommand();
        // A next link must be set; a missing key or a handler of another type returns false.
        MessageHandler service = super.getNext().lookup(key);
		
        if (service!=null && service instanceof HttpApiHandler) {
            service.handle( session, msg );
            return true;
        }
		
        return false;
	}
}
