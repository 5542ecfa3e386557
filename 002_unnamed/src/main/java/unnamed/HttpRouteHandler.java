/*
 * Routes HTTP requests whose path command maps to a FileDownloadHandler in the next link.
 */
package unnamed;

import org.apache.asyncweb.common.HttpRequest;

import com.alsara.core.http.RequestPath;

/**
 * the route policy for file download
 * @see ChainLink
 * @see MessageHandler
 * @see FileDownloadHandler
 *
 *
 */
public final class HttpRouteHandler extends ChainLink{
	@Override
	public final boolean accept( ClientSession s, Object message )
    {
		boolean has = false;
		HttpRequest httpRequest = (HttpRequest)message;
		// The command is taken from the request URI path by RequestPath.
		String sCmd = new RequestPath(httpRequest.getRequestUri().getPath()).getCommand();
		MessageHandler mh = this.getNext().lookup(sCmd);
		// Only a FileDownloadHandler is invoked, and then true is returned. Any other command
		// returns false.
		if( mh != null && mh instanceof FileDownloadHandler ){
			mh.handle(s,message);
			has= true;
		return has;
	    }
		return has;
    }
}
