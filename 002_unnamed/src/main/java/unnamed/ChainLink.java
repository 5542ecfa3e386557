/*
 * Base class for links in a FilterChain. An accept result of true marks the message as handled.
 */
package unnamed;

public abstract class ChainLink {

	private HandlerRegistry2 next;

	public final HandlerRegistry2 getNext() {
		return next;
	}

	public final void setNext(HandlerRegistry2 next) {
		this.next = next;
	}
	
	public abstract boolean accept(ClientSession session, Object obj);

}
