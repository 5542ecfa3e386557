package unnamed;

import org.apache.http.HttpRequest;

public final class HttpExchange {
	private final HttpRequest request;
	private final HttpSession owner;
	private final String url;
	private final String body;
	private final ReplyStatus response;
	
	public HttpExchange(HttpRequest req, HttpSession owner, String url, String body, ReplyStatus response){
		this.request = req;
		this.owner = owner;
		this.url = url;
		this.body = body;
		this.response = response;
	}

	public HttpRequest getRequest() {
		return request;
	}

	public HttpSession getOwner() {
		return owner;
	}

	public String getUrl() {
		return url;
	}

	public String getBody() {
		return body;
	}

	public ReplyStatus getResponse() {
		return response;
	}

	
}
