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
	public final void handle (ClientSession s, Object message) {
		Message editRequest = (Message)message;
		ChatClient editor = this.findUser(s, message);
        
		if(editor == null) {
			return;
        }
        
		// only visitors are handled
		if(!editor.isVisitor()) {
			return;
		}
        
		ChatClient staff = editor.getStaffClient();
        
		if(staff == null) {
			return;
		}
        
		// The trimmed value of attribute "e" becomes the visitor's email, where the transcript goes.
		editor.setVisitorEmail( editRequest.getAttribute("e").getValue().trim());
        // The staff only has to exist. The cloned request is sent back to the visitor itself.
        Message update = editRequest.clone();
        editor.getConnection().send(update);
	}
}
