package unnamed;

/**
 * A predefined message: its number (id) and its label (text).
 */
public final class NamedValue {
	private int number = 0;
	private String label = "";

	public final int getNumber() {
		return number;
	}

	public final void setNumber(int number) {
		this.number = number;
	}

	public final String getLabel() {
		return label;
	}

	public final void setLabel(String label) {
		this.label = label;
	}
}
