/*
 * Contract for a count that callers can read and reset.
 */
package unnamed;

public interface Counter2 {

	void reset();
	int getCount();
	
}
