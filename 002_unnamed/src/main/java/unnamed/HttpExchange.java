package unnamed;

import org.apache.http.HttpRequest;

public final class HttpExchange {
	private final HttpRequest request;
	private final HttpSession owner;
	private final String charset;
	private final String url;
	private final ReplyStatus response;
	
	public HttpExchange(HttpRequest req, HttpSession owner, String charset, String url, ReplyStatus response){
		this.request = req;
		this.owner = owner;
		this.charset = charset;
		this.url = url;
		this.response = response;
	}

	public HttpRequest getRequest() {
		return request;
	}

	public HttpSession getOwner() {
		return owner;
	}

	public String getCharset() {
		return charset;
	}

	public String getUrl() {
		return url;
	}

	public ReplyStatus getResponse() {
		return response;
	}

	
}
