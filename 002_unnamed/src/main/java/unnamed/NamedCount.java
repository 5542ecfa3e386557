/*
 * Mutable name-and-count pair that starts as an empty name and zero; the setters store any value,
 * null or negative, unchecked.
 */
package unnamed;

/**
 * A name paired with a count.
 */
public class NamedCount {
	private String name;
	private int count;
	
	public NamedCount() {
		name= "";
		count = 0;
	}
	
	public final String getName() {
		return name;
	}
	
	public final void setName(String name) {
		this.name = name;
	}
	
	public final int getCount() {
		return count;
	}
	
	public final void setCount(int count) {
		this.count = count;
	}
}
