package com.alsara.core.http;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.asyncweb.common.MutableHttpResponse;
import org.apache.mina.common.IoBuffer;

/**
 * Completes a response before it is written: its Date and, when the handler set none, its
 * Content-Length from the body.
 */
public final class StandardResponseFormatter {

	public final void formatResponse(MutableHttpResponse response) {
		SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		response.setHeader("Date", format.format(new Date()));
		if (response.getHeader("Content-Length") == null) {
			IoBuffer content = response.getContent();
			response.setHeader("Content-Length", String.valueOf(content == null ? 0 : content.remaining()));
		}
	}
}
