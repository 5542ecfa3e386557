/*
 * Turns a text reply of the form code|text into a ReplyStatus. decode reads the number before the
 * first '|', keeps the text after it only for codes 0 and 15, then clamps and remaps the code.
 * Subclasses such as AuthUrlCallback act on the filled status.
 */
package unnamed;

import java.io.UnsupportedEncodingException;

import org.apache.log4j.Logger;

import com.alsara.core.util.EventDispatcher;
import com.alsara.core.util.LoggerAdapter;

public abstract class AsyncAuthResponseParser implements HttpSession {

    private static Logger logger = Logger.getLogger(AsyncAuthResponseParser.class);
    protected final ChatClient session;
    protected final String groupName;

    public AsyncAuthResponseParser(ChatClient session, String groupName) {
	this.session = session;
	this.groupName = groupName;
    }

    public ReplyStatus decode(byte[] content, String requestUrl, String responseEncoding, ReplyStatus status) throws UnsupportedEncodingException {
	String message = "";
	int code;
	String htmlData;
	boolean q = true;

	// An unsupported encoding throws here, before the try, so it reaches the caller instead of
	// becoming code 11.
	htmlData = new String(content, responseEncoding);
	htmlData = htmlData.trim();	
	int idx = htmlData.indexOf('|');
	// A '|' at index 0 does not count as a separator, so the whole text fails to parse and gives
	// code 11. Example: "0|abc" gives code 0 and message "abc".
	String codeText = (idx > 0) ? htmlData.substring(0, idx) : htmlData;

	try {
	    code = Integer.parseInt(codeText);
	    if ( (code == 0 || code == 15) && idx > 0 ) {
		message = htmlData.substring((idx + 1));
	    }
	    if ( code > 19 || code < 0) {
		code = 3;
	    }
	    // This runs after clamping. With an empty group name, codes 0 to 2 become 2 and every
	    // other code, including 3 and 15, becomes 4, while any message already read is kept.
	    if ( groupName.length() == 0 ) {
		if ( code == 0 || code == 1 || code == 2 ) 
		    code = 2;
		else  code = 4;
	    }
	    q = false;
	} catch ( Exception ex ) {
	    code = 11;
	    EventDispatcher.getInstance().dispatch(new com.alsara.core.util.LogEvent(new LoggerAdapter(AsyncAuthResponseParser.logger), new StringBuilder("AsyncAuthUrl parseResponse catched error: ").append(ex).append(" -- ").append(requestUrl).toString(), 2));
	}
	
	status.setCode(code);
	status.setText(message);
	
	return status;

    }

}
