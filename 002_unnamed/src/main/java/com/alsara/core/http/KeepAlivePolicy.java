package com.alsara.core.http;

import org.apache.asyncweb.common.MutableHttpResponse;

/**
 * Says in a response's headers how long the connection stays open after it.
 */
public interface KeepAlivePolicy {

	void keepAlive(MutableHttpResponse response);
}
