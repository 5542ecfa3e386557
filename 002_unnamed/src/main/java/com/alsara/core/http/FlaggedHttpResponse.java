package com.alsara.core.http;

import org.apache.asyncweb.common.DefaultHttpResponse;

/**
 * A response with a flag: 0 writes it whole, any other value writes only its body (the rest of a
 * reply whose head has already gone out).
 */
public final class FlaggedHttpResponse extends DefaultHttpResponse {

	private int flag;

	public FlaggedHttpResponse(int flag) {
		this.flag = flag;
	}

	public final int getFlag() {
		return flag;
	}
}
