package unnamed;

import java.io.UnsupportedEncodingException;
import java.util.concurrent.atomic.AtomicInteger;

public final class RetryingRequest extends AsyncAuthResponseParser {

	private String url;
	private AtomicInteger retryCount = new AtomicInteger(0);
	private ClientLoginHandler owner;
	private Message message;
	private boolean async;

	public RetryingRequest(ClientLoginHandler owner, ChatClient client,
			String url, String groupName, boolean async, Message command) {
		super(client, groupName);
		this.owner = owner;
		this.url = url;
		this.async = async;
		this.message = command;
	}

	@Override
	public final ReplyStatus decode(byte[] bytes, String type, String content,
			ReplyStatus response) throws UnsupportedEncodingException {
		return super.decode(bytes, type, content, response);
	}

	/**
	 * A closed response with code 0, 1 or 2 is retried: the first and second attempts resubmit,
	 * and the third gives code 3. An empty url skips the retry and leaves the code unchanged.
	 */
	public final void send(ReplyStatus response) {
		ChatService group = this.session.getGroupRef();
		if (response.isClosed() && (response.getCode() == 0
				|| response.getCode() == 1
				|| response.getCode() == 2)) {
			// closed connection: retry a limited number of times
			if (retryCount.incrementAndGet() < 3) {
				if (this.url.length() > 0) {
					group.getDatabase().onAuthResult(null, this.url, groupName,
							this.async, this);
					return;
				}
			} else
				response.setCode(3);
		} else if (response.isClosed()
				&& response.getCode() == 4) {
			// A closed response with code 4 counts as success.
			response.setCode(0);
		}
		// Only codes 0 and 15 register the visitor; any other code is reported as 3.
		if (response.getCode() == 0
				|| response.getCode() == 15) {
			this.session.start(url, groupName);
			group.addVisitor(this.session);
			this.session
					.setSidText(response.getText());
		} else
			response.setCode(3);
		ClientLoginHandler.sendLoginResult(group, this.session, response.getCode(),
				this.message);
	}
}
