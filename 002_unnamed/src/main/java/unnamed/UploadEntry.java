package unnamed;

/**
 * What MultipartParser read from an upload: the file name (key) and its content (value), or the
 * cause when parsing failed.
 */
public final class UploadEntry {
	private String key;
	private Object value;
	private Exception cause;

	public UploadEntry(String key, Object value, Exception cause) {
		this.key = key;
		this.value = value;
		this.cause = cause;
	}

	public final String getKey() {
		return key;
	}

	public final Object getValue() {
		return value;
	}

	/**
	 * Null when the upload was parsed.
	 */
	public final Exception getCause() {
		return cause;
	}
}
