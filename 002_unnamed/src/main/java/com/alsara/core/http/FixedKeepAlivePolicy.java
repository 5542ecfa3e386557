package com.alsara.core.http;

import org.apache.asyncweb.common.MutableHttpResponse;

/**
 * Keeps every connection open for a fixed number of seconds after a response.
 */
public final class FixedKeepAlivePolicy implements KeepAlivePolicy {

	private int seconds;

	public FixedKeepAlivePolicy(int seconds) {
		this.seconds = seconds;
	}

	public final void keepAlive(MutableHttpResponse response) {
		response.setHeader("Connection", "keep-alive");
		response.setHeader("Keep-Alive", "timeout=" + seconds);
	}
}
