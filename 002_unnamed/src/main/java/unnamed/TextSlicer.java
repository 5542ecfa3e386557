package unnamed;

/**
 * Holds a text and cuts pieces out of it.
 */
public final class TextSlicer {
	private String text;

	public TextSlicer() {
		text = "";
	}

	/**
	 * Returns the text between the first occurrence of strStart and the
	 * following occurrence of strEnd, or an empty string if there is none.
	 * 
	 * @param strStart
	 * @param strEnd
	 * @return 
	 */
	public final String substringBetween(String strStart, String strEnd) {
		int start, end;
		String fullText = text;
		String subText = "";

		// The strEnd search starts after strStart, so the end marker is never matched inside the
		// start marker. For example, "a[b]c" with "[" and "]" gives "b".
		if ((start = fullText.indexOf(strStart)) != -1) {
			start += strStart.length();
			if ((end = fullText.indexOf(strEnd, start)) != -1) {
				subText = fullText.substring(start, end);
			}
		}
		return subText;
	}

	public final void setText(String text) {
		this.text = text;
	}

	public final int indexOfFrom(String substr, int fromIndex) {
		// Returns -1 when substr is absent.
		return text.indexOf(substr, fromIndex);
	}

	public final String substringRange(int start, int end) {
		return text.substring(start, end);
	}
}
