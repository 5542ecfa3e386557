import java.util.Collections;
import java.util.HashMap;

import org.red5.server.Scope;
import org.red5.server.api.IConnection;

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
		IConnection allowed = scope.connect(Collections.<String, Object>singletonMap("pageUrl", "http://example.com/chat/room1.html"));
		System.out.println("connection from http://example.com/chat/room1.html accepted = " + (allowed != null));
		IConnection other = scope.connect(Collections.<String, Object>singletonMap("pageUrl", "http://other.org/"));
		System.out.println("connection from http://other.org/ refused = " + (other == null));
		for (String color : new String[] {"red", "blue"}) {
			HashMap<String, Object> shape = new HashMap<String, Object>();
			shape.put("color", color);
			scope.invoke(allowed, "whiteboard.room1", "newShape", shape);
		}
		System.out.println("FCWhiteBoard.room1.whiteboard = " + scope.getSharedObject("FCWhiteBoard.room1.whiteboard"));
	}
}
