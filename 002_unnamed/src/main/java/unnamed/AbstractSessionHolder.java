/*
 * Base type that keeps a shared ChatService reference and makes subclasses supply a Message
 * factory.
 */
package unnamed;

public abstract class AbstractSessionHolder {
	protected ChatService session;

	public abstract Message createMessage();
}
