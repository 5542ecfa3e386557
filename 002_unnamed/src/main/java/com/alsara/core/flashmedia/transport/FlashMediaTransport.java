/*
 * The Red5 media server host under this transport is the stand-in of stubs/ (org.red5.server.*): it
 * keeps the application's scope, services and shared objects, and listens on no RTMP port.
 */
package com.alsara.core.flashmedia.transport;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.red5.server.Scope;

import unnamed.ConnectionBandwidthAdapter;
import unnamed.ScopeServiceResolver;
import unnamed.WhiteboardApplication;

/**
 * The flash media transport, the child process ChatServer launches: it starts the media
 * application and announces itself to the chat server with "fmtinit", as the robot does with "BI",
 * then stays up while that connection is open.
 */
public final class FlashMediaTransport {

	public static void main(String[] args) throws Exception {
		String host = "127.0.0.1", application = "livehelp";
		int port = 8969;
		for (String arg : args) {
			String value = arg.substring(arg.indexOf('=') + 1);
			if (arg.startsWith("-host=")) {
				host = value;
			} else if (arg.startsWith("-port=")) {
				port = Integer.parseInt(value);
			} else if (arg.startsWith("-application=")) {
				application = value;
			}
		}
		startApplication(application, "*");
		try (Socket socket = new Socket(host, port)) {
			OutputStream out = socket.getOutputStream();
			out.write("<fmtinit/>\0".getBytes(StandardCharsets.UTF_8));
			out.flush();
			InputStream in = socket.getInputStream();
			byte[] buffer = new byte[1024];
			while (in.read(buffer) != -1) {
				// nothing is expected; the chat server ends the transport by closing the connection
			}
		}
	}

	/**
	 * The application scope: ConnectionBandwidthAdapter takes the connections from the allowed
	 * pages, the "whiteboard" service is resolved as "whiteboard.<room>" by ScopeServiceResolver.
	 */
	public static Scope startApplication(String application, String allowedPages) {
		Scope scope = new Scope(application, new ConnectionBandwidthAdapter(allowedPages));
		scope.registerService("whiteboard", new WhiteboardApplication(allowedPages));
		scope.addServiceResolver(new ScopeServiceResolver());
		scope.start();
		return scope;
	}
}
