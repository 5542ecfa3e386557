package unnamed;

import org.apache.log4j.Logger;

public class MessageEditHandler extends AbstractClientMessageHandler {

	static {
		Logger.getLogger(MessageEditHandler.class);
	}
    
	/**
	 * Create the new MESSAGE_EDIT_HANDLER.
	 */
	public MessageEditHandler() {
    }
    
	/**
	 * Handle incoming message EDIT requests.
	 * 
	 * @param s
	 *            the client connection
	 * @param message
	 *            the incoming request
	 */
	@Override
	public final void handle (ClientConnection s, Object message) {
		Message editRequest = (Message)message;
		ChatClient editor = this.findUser(s, message);
        
		if(editor == null) {
			return;
        }
        
		// only clients that may edit are handled
		if(!editor.canEdit()) {
			return;
		}
        
		ChatClient target = editor.getTarget();
        
		if(target == null) {
			return;
		}
        
		// The trimmed value of attribute "e" becomes the editor's content.
		editor.setContent( editRequest.getAttribute("e").getValue().trim());
        // The target only has to exist. The cloned request is queued back to the editor itself.
        Message update = editRequest.clone();
        editor.getQueue().push(update);
	}
}
