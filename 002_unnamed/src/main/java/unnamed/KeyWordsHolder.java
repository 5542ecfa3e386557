/*
 * Overrides setKeyWords to store the given text in the inherited searchKeyWords field.
 */
package unnamed;

public final class KeyWordsHolder extends TranscriptSearchConditionImpl {

	@Override
	public final void setKeyWords(String text) {
		this.searchKeyWords = text;
		new StringBuilder("%\"e\":\"").append(this.searchKeyWords).toString();
	}
	

}
