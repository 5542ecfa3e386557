package unnamed;

import java.util.HashMap;

/**
 * The content types of the files the HTTP transport sends, by file name extension.
 */
public final class TemplateLoader {

	private static HashMap types = new HashMap();

	static {
		types.put("html", "text/html");
		types.put("htm", "text/html");
		types.put("xml", "text/xml");
		types.put("txt", "text/plain");
		types.put("css", "text/css");
		types.put("js", "application/x-javascript");
		types.put("swf", "application/x-shockwave-flash");
		types.put("gif", "image/gif");
		types.put("jpg", "image/jpeg");
		types.put("jpeg", "image/jpeg");
		types.put("png", "image/png");
		types.put("ico", "image/x-icon");
		types.put("mp3", "audio/mpeg");
		types.put("wav", "audio/x-wav");
		types.put("flv", "video/x-flv");
		types.put("zip", "application/zip");
		types.put("pdf", "application/pdf");
	}

	/**
	 * @return the extension of the file name in lower case, "" when it has none
	 */
	public static String resolve(String fileName) {
		int dot = fileName.lastIndexOf('.');
		return dot < 0 ? "" : fileName.substring(dot + 1).toLowerCase();
	}

	/**
	 * @return the content type for the extension, or null when it is not known
	 */
	public final String load(String extension) {
		return (String) types.get(extension);
	}
}
