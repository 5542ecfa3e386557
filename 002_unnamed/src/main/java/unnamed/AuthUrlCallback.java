/*
 * Carries one login attempt's context through the reply handling. decode only applies the parent's
 * parsing. send then turns the status into a session start, a retry through the group database, or
 * an error, and always ends by writing the login response unless it retried.
 */
package unnamed;

import java.io.UnsupportedEncodingException;
import java.util.concurrent.atomic.AtomicInteger;

public final class AuthUrlCallback extends AsyncAuthResponseParser {
	
	private String userName;
	/**
	 * Shared by every send call on this instance, so the limit counts all retries of one login
	 * together.
	 */
	private AtomicInteger retryCount = new AtomicInteger(0);
	private LoginRequestHandler owner;

	private boolean encrypted;
	private Message request;
	private ClientSession connection;
	
	public AuthUrlCallback(LoginRequestHandler loginHandler, ChatClient session, String userName, String groupName, boolean encrypted, Message request, ClientSession connection) {
		super(session, groupName);
		this.owner = loginHandler;
		this.userName = userName;
		this.encrypted = encrypted;
		this.request = request;
		this.connection = connection;
	}

	@Override
	public final ReplyStatus decode(byte[] content, String requestUrl, String responseEncoding, ReplyStatus status) throws UnsupportedEncodingException {

		status = super.decode(content, requestUrl, responseEncoding, status);
		return status;
	}

	public final void send(ReplyStatus status) {
		
		ChatService group = session.getGroupRef();

		// For a closed status, codes 0 to 2 retry with a non-empty user name. The counter allows two
		// retries; the third call turns the code into 3. Code 4 is treated as success.
		if ( status.isClosed() ) {
			if ( status.getCode() == 0 || status.getCode() == 1 || status.getCode() == 2 ) {
				if ( retryCount.incrementAndGet() < 3 ) {
					// With an empty user name no retry is made and codes 0 to 2 fall through: 0
					// still logs in, while 1 and 2 end as 3.
					if ( userName.length() > 0 ) {
						// Passes this same object along, so a later send on it continues the same
						// retry count.
						group.getDatabase().onAuthResult(null, userName, groupName, encrypted, this);
						return;
					}
				} else {
					status.setCode(3);
				}
			} else if ( status.getCode() == 4 ) {
				status.setCode(0);
			}
		}
		
		// Only code 0 starts the session and adds it to the group. Code 15 only stores the reply
		// text as the sid. Any other code is reported as 3.
		if ( status.getCode() == 0 ) {
			session.start(userName, groupName);
			group.addVisitor(session);
			session.setSidText(status.getText());

		} else if ( status.getCode() == 15 ) {
			session.setSidText(status.getText());
		} else {
			status.setCode(3);
		}

		LoginRequestHandler.writeLoginResponse(group, session, status.getCode(), request, connection);

	}
}
