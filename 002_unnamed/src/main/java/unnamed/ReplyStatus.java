/*
 * Mutable holder for a reply's text, numeric code and closed flag; text starts empty, code at 0
 * and closed false.
 */
package unnamed;

public final class ReplyStatus {
	private String text = "";
	private int code;
	private boolean closed = false;

	public final String getText() {
		return text;
	}

	public final void setText(String text) {
		this.text = text;
	}

	public final int getCode() {
		return code;
	}

	public final void setCode(int code) {
		this.code = code;
	}

	public final boolean isClosed() {
		return closed;
	}

	public final void setClosed(boolean closed) {
		this.closed = closed;
	}
}
