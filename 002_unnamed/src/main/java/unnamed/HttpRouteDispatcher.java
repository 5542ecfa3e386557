package unnamed;

import com.alsara.core.http.RequestPath;

import org.apache.asyncweb.common.HttpRequest;

public final class HttpRouteDispatcher extends ChainLink {

	@Override
	public final boolean accept(ClientSession session, Object message) {
		boolean ret = false;
		HttpRequest request = (HttpRequest)message;
		String uri = request.getRequestUri().getPath();
		
		RequestPath path = new RequestPath(uri);
		String name = path.getCommand();
		
		// Only ServiceBootstrap handlers found under the request path run here. Every other case
		// returns false.
		MessageHandler handler = this.getNext().lookup(name);
		if (handler != null) {
			if (handler instanceof ServiceBootstrap) {
				handler.handle(session, message);
				ret = true;
			}
		}
		return ret;
	}

}
