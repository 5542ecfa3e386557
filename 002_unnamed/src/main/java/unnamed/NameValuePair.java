package unnamed;

/**
 * A simple wrapper class to store name and value
 * 
 *
 */
public final class NameValuePair implements Cloneable {
	private String name = "";
	private String value = "";
	/**
	 * @param n name
	 * @param v value
	 */
	public NameValuePair(String n, String v) {
		name = n;
		value = v;
	}
	/**
	 * @return the name
	 */
	public final String getName(){
		return name;
	}

	/**
	 * @return the value
	 */
	public final String getValue(){
		return value;
	}

	/**
	 * @param value set the value
	 */
	public final void setValue(String value){
		this.value = value;
	}
}
