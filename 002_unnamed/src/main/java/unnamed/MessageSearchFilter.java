package unnamed;

import com.alsara.core.util.StringEscaper;

public final class MessageSearchFilter extends TranscriptSearchConditionImpl {

	public MessageSearchFilter() {
		super();
	}

	@Override
	public void setKeyWords(String keyWords) {
		this.searchKeyWords = keyWords;
		String[] keyArray = keyWords.toLowerCase().split("%");
		StringBuffer pattern = new StringBuffer();
		StringBuffer engPattern = new StringBuffer();
		pattern.append(".*\"e\":\".*");

		engPattern.append(".*");

		for (int i = 0; i < keyArray.length; i++) {
			String key = keyArray[i];
			String engKey = null;
			if (key.length() > 0) {
				try {
					engKey = StringEscaper.escape(key);
					pattern.append(engKey).append(".*");
					engPattern.append(engKey).append(".*");
				} catch (Exception ex) {
				}
				;
			}
		}
		pattern.append("\".*");
		engPattern.toString();
		pattern.toString();
	}

}
