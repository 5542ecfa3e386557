import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.red5.server.Scope;
import org.red5.server.api.IConnection;
import org.red5.server.api.IScope;

import com.alsara.core.flashmedia.transport.FlashMediaTransport;

/**
 * Does the Red5 host's and an RTMP client's part for the media application, set up as
 * FlashMediaTransport sets it up but for the pages "example.com/chat": a connection from that page
 * is accepted and one from another page refused; "whiteboard.room1" gets newShape twice; prints the
 * room's shared object.
 */
public class MediaExample {
	public static void main(String[] args) throws Exception {
		Scope scope = FlashMediaTransport.startApplication("livehelp", "example.com/chat");
		IConnection allowed = connection(scope, "http://example.com/chat/room1.html");
		System.out.println("connection from example.com/chat accepted = " + scope.connect(allowed, new Object[0]));
		System.out.println("connection from other.org refused = " + !scope.connect(connection(scope, "http://other.org/"), new Object[0]));
		for (String color : new String[] {"red", "blue"}) {
			HashMap<String, Object> shape = new HashMap<String, Object>();
			shape.put("color", color);
			scope.invoke(allowed, "whiteboard.room1", "newShape", shape);
		}
		System.out.println("FCWhiteBoard.room1.whiteboard = " + scope.getSharedObject("FCWhiteBoard.room1.whiteboard"));
	}

	private static IConnection connection(final IScope scope, String pageUrl) {
		final Map<String, Object> params = Collections.<String, Object>singletonMap("pageUrl", pageUrl);
		return new IConnection() {
			public Map<String, Object> getConnectParams() {
				return params;
			}

			public IScope getScope() {
				return scope;
			}

			public void close() {
			}
		};
	}
}
