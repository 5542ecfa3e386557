package com.alsara.core.util;

/**
 * HTML character references: escape writes &amp; &lt; &gt; &quot; &#39; for the five markup
 * characters; unescape reads those, &apos; &nbsp; and numeric references (&#60; &#x3C;). Any other
 * "&" is kept as it is.
 */
public final class HtmlEscaper {

	private HtmlEscaper() {
	}

	public static String escape(String text) {
		StringBuilder out = new StringBuilder(text.length() + 16);
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&':
				out.append("&amp;");
				break;
			case '<':
				out.append("&lt;");
				break;
			case '>':
				out.append("&gt;");
				break;
			case '"':
				out.append("&quot;");
				break;
			case '\'':
				out.append("&#39;");
				break;
			default:
				out.append(c);
			}
		}
		return out.toString();
	}

	public static String unescape(String text) {
		StringBuilder out = new StringBuilder(text.length());
		int i = 0;
		while (i < text.length()) {
			char c = text.charAt(i);
			int end = c == '&' ? text.indexOf(';', i) : -1;
			String decoded = end > i + 1 && end - i <= 10 ? decodeEntity(text.substring(i + 1, end)) : null;
			if (decoded == null) {
				out.append(c);
				i++;
			} else {
				out.append(decoded);
				i = end + 1;
			}
		}
		return out.toString();
	}

	private static String decodeEntity(String name) {
		if (name.equals("amp")) {
			return "&";
		}
		if (name.equals("lt")) {
			return "<";
		}
		if (name.equals("gt")) {
			return ">";
		}
		if (name.equals("quot")) {
			return "\"";
		}
		if (name.equals("apos")) {
			return "'";
		}
		if (name.equals("nbsp")) {
			return "\u00a0";
		}
		if (name.startsWith("#")) {
			try {
				int code = name.startsWith("#x") || name.startsWith("#X") ? Integer.parseInt(name.substring(2), 16)
						: Integer.parseInt(name.substring(1));
				return new String(Character.toChars(code));
			} catch (IllegalArgumentException e) {
				return null;
			}
		}
		return null;
	}
}
