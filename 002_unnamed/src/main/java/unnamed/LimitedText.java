package unnamed;

/**
 * A simple wrapper class to store setting information(text item with one flag and one number)
 * @see FlagHolder
 */
public final class LimitedText extends FlagHolder{
	private String text = "";
	private int maxLength = 3;
	public LimitedText(boolean bEnabled,String sText,int maxLen){
		this.text=sText;
		this.maxLength = maxLen;
		this.setFlag(bEnabled);
	}
	public LimitedText(){}
	
	/**
	 * @return text
	 */
	public final String getText() {
		return text;
	}

	/**
	 * @return maxLength
	 */
	public final int getMaxLength() {
		return maxLength;
	}
}
