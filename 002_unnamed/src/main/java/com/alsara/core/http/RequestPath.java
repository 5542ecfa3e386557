package com.alsara.core.http;

/**
 * The path of an HTTP request, read as "/command/...": the first segment names the service or
 * command that the request is for.
 */
public final class RequestPath {

	private String command;

	public RequestPath(String path) {
		String p = path == null ? "" : path;
		while (p.startsWith("/")) {
			p = p.substring(1);
		}
		int slash = p.indexOf('/');
		command = slash < 0 ? p : p.substring(0, slash);
	}

	/**
	 * @return the first segment of the path without slashes ("StopGroup" for "/StopGroup"), "" for "/"
	 */
	public final String getCommand() {
		return command;
	}
}
