package com.alsara.core.http;

import org.apache.asyncweb.common.MutableHttpResponse;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.WriteFuture;

import unnamed.ClientSession;
import unnamed.Message;

/**
 * A client session on an HTTP connection. Handlers reply to a request either with messages
 * ({@link #send(Message)}: the XML of each message, 0-terminated as on the TCP transport, makes
 * up the body of one response that ends when the connection closes) or with a whole response
 * ({@link #write(MutableHttpResponse)}).
 */
public final class HttpProtocolSession extends ClientSession {

	private StandardResponseFormatter responseFormatter;

	private KeepAlivePolicy keepAlivePolicy;

	/**
	 * 0 while no message of the current reply has gone out; then 1, and further messages of the
	 * reply go out as body only (also 1 while no request waits for a reply).
	 */
	private int bodyOnly = 1;

	public HttpProtocolSession(IoSession session) {
		super(session);
	}

	public final void setResponseFormatter(StandardResponseFormatter responseFormatter) {
		this.responseFormatter = responseFormatter;
	}

	public final void setKeepAlivePolicy(KeepAlivePolicy keepAlivePolicy) {
		this.keepAlivePolicy = keepAlivePolicy;
	}

	public final void setBodyOnly(int bodyOnly) {
		this.bodyOnly = bodyOnly;
	}

	@Override
	public final WriteFuture send(Message message) {
		FlaggedHttpResponse response = new FlaggedHttpResponse(bodyOnly);
		response.setHeader("Content-Type", "text/xml; charset=UTF-8");
		// the reply may hold more messages, so its length is known only when the connection closes
		response.setHeader("Connection", "close");
		response.setContent(message.getInflatedBuffer());
		bodyOnly = 1;
		return getSession().write(response);
	}

	/**
	 * On HTTP the reply is all the client gets, so the connection closes only once the reply has
	 * gone out (an immediate close drops the writes still queued).
	 */
	@Override
	public final void close2(int cause) {
		closeAfterFlush(cause);
	}

	@Override
	public final void closeAfterFlush(int cause) {
		// a request that got no reply still gets a response, an empty one
		if (bodyOnly == 0) {
			FlaggedHttpResponse response = new FlaggedHttpResponse(0);
			response.setHeader("Content-Length", "0");
			response.setHeader("Connection", "close");
			getSession().write(response);
			bodyOnly = 1;
		}
		super.closeAfterFlush(cause);
	}

	/**
	 * Writes a whole response, completed by the formatter and the keep-alive policy.
	 */
	public final WriteFuture write(MutableHttpResponse response) {
		responseFormatter.formatResponse(response);
		keepAlivePolicy.keepAlive(response);
		bodyOnly = 1;
		return getSession().write(response);
	}
}
