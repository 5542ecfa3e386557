package com.alsara.core.util;

import java.util.Base64;

/**
 * Decodes Base64 text; line breaks and other characters outside the Base64 alphabet are skipped.
 */
public final class Base64Decoder {

	private Base64Decoder() {
	}

	public static byte[] decode(String text) {
		return Base64.getMimeDecoder().decode(text);
	}
}
