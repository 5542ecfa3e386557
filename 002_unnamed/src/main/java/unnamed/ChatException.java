package unnamed;

public final class ChatException extends Exception {
	protected ChatException() {
	}
}
