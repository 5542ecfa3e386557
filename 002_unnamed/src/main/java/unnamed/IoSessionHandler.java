/*
 * Lifecycle callbacks for a client session, named after MINA's handler events, plus access to the
 * handler's FilterChain.
 */
package unnamed;

public interface IoSessionHandler {
	
	FilterChain getFilterChain();

	void messageReceived(ClientSession session, Object msg);
	void exceptionCaught(ClientSession session, Throwable ex);
	void messageSent(ClientSession session, Object msg);
	
	void sessionOpened(ClientSession session);
	void sessionClosed(ClientSession session);
	void sessionIdle(ClientSession session);
	void sessionCreated(ClientSession session);

}
