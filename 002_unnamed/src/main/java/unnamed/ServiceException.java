/*
 * Checked exception with no message; because it is final, only code in its own package can create
 * it.
 */
package unnamed;

public final class ServiceException extends Exception {
  protected ServiceException() {
  }
}
