package com.alsara.core.http;

import org.apache.asyncweb.common.HttpRequest;
import org.apache.mina.common.IoBuffer;

import unnamed.ChainLink;
import unnamed.ClientSession;
import unnamed.Message;
import unnamed.MessageHandler;
import unnamed.Services;

/**
 * Takes the visitor chat commands that come over HTTP: the body of the request is the command's
 * XML element, as the TCP transport carries it (a trailing 0 byte is allowed). The element's name
 * picks the handler in the next registry, which replies through the session.
 */
public final class LiveHelpRequestHandler extends ChainLink {

	@Override
	public final boolean accept(ClientSession session, Object msg) {
		HttpRequest request = (HttpRequest) msg;
		IoBuffer content = request.getContent();
		int end = content.indexOf((byte) 0);
		byte[] data = new byte[(end < 0 ? content.limit() : end) - content.position()];
		content.get(data);
		// only a body that starts as XML is a command; anything else is left to the next links
		if (data.length == 0 || data[0] != '<') {
			return false;
		}
		Message message = Services.getInstance().getCache().decode(data);
		if (message == null) {
			return false;
		}
		MessageHandler handler = getNext().lookup(message.getName());
		if (handler == null) {
			return false;
		}
		handler.handle(session, message);
		return true;
	}
}
