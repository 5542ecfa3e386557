package unnamed;

/**
 * An HTTP exchange answered with a status that is not 2xx.
 */
public class HttpStatusException extends Exception {

	public HttpStatusException(String message) {
		super(message);
	}
}
