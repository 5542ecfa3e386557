package com.alsara.core.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Base64 of data and of names (their UTF-8 bytes).
 * <p>
 * decode(byte[]), toText and extractString are the members the code applies to its hidden
 * strings. They are here only so that their callers compile: they decode nothing and answer an
 * empty string.
 */
public final class Base64Encoder {

	private Base64Encoder() {
	}

	public static byte[] encode(byte[] data) {
		return Base64.getEncoder().encode(data);
	}

	public static String encode(String text) {
		return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Decodes nothing: answers an empty string.
	 */
	public static String decode(byte[] hidden) {
		return "";
	}

	/**
	 * Decodes nothing: answers an empty string.
	 */
	public static String toText(byte[] hidden) {
		return "";
	}

	/**
	 * Decodes nothing: answers an empty string.
	 */
	public static String extractString(byte[] hidden) {
		return "";
	}
}
