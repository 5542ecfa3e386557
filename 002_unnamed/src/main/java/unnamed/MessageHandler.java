/*
 * Contract for handlers that act on one message arriving on a client session.
 */
package unnamed;

//Message --> MessageHandler
public interface MessageHandler {

	abstract void handle(ClientSession session, Object msg);
	
}
