package unnamed;

import java.nio.charset.Charset;

import org.apache.asyncweb.common.DefaultHttpResponse;
import org.apache.asyncweb.common.HttpRequest;
import org.apache.asyncweb.common.HttpResponseStatus;
import org.apache.asyncweb.common.MutableHttpResponse;
import org.apache.mina.common.IoBuffer;

import com.alsara.core.http.HttpProtocolSession;

/**
 * The transcript page: GET /TranscriptPage?sid=... gives the chat of the visitor with that session
 * id as HTML, through the group's visitor transcript template; an unknown sid gives 404.
 */
public class ServiceBootstrap implements MessageHandler {

	public void handle(ClientSession session, Object message) {
		HttpProtocolSession httpSession = (HttpProtocolSession) session;
		HttpRequest request = (HttpRequest) message;
		MutableHttpResponse response = new DefaultHttpResponse();
		String sid = request.getParameter("sid");
		ChatClient client = sid == null ? null : ChatClient.lookup(sid);
		if (client == null || client.getVisitorInfo() == null) {
			response.setStatus(HttpResponseStatus.NOT_FOUND);
		} else {
			String page = client.getVisitorInfo().getHtmlTranscriptContent(client.getGroupRef().getAdminTemplate());
			response.setHeader("Content-Type", "text/html; charset=UTF-8");
			response.setContent(IoBuffer.wrap(page.getBytes(Charset.forName("UTF-8"))));
		}
		httpSession.write(response);
	}
}
