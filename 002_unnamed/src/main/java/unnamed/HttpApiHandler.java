/*
 * Base for HTTP API handlers: subclasses call isAllowed to gate a request and sendResponse to
 * return a Message as the HTTP body. isAllowed passes only when all of these hold: the version
 * status is 3, the allowed-IP set is non-empty and contains the remote address, and the "password"
 * parameter equals the configured API password. Each failed check is logged and ends the check at
 * once. sendResponse applies cache headers, a Content-Type taken from a loaded template when one
 * is found, status OK and the message's inflated buffer.
 */
package unnamed;

import java.net.InetAddress;

import org.apache.asyncweb.common.HttpRequest;
import org.apache.asyncweb.common.HttpResponseStatus;
import org.apache.asyncweb.common.MutableHttpResponse;
import org.apache.log4j.Logger;

import com.alsara.core.http.HttpProtocolSession;
import com.alsara.jchat.AppConfig;

/**
 * 处理http api服务
 */
public abstract class HttpApiHandler implements MessageHandler {

	private static Logger log = Logger.getLogger(HttpApiHandler.class);

	/**
	 * One loader per handler instance, reused on every response to resolve the Content-Type from
	 * the AbstractHttpAPIService.xml template.
	 */
	private TemplateLoader templateLoader = new TemplateLoader();
	
	private HttpCacheHeaders cacheHeaderWriter = new HttpCacheHeaders();
	
	/**
	 * @return true when the request passes the edition, allowed-IP and password checks
	 */
	protected final boolean isAllowed(ClientSession s, Object o) {
		HttpProtocolSession session = (HttpProtocolSession)s;
		HttpRequest request = (HttpRequest) o;
		String password = request.getParameter("password");
		InetAddress remoteIp = session.getRemoteAddress();
		if(AppConfig.getPathConfig().getVersionInfo().getStatus()!=3){
			log.error("is not pro version");				
			return false;
		}
		if(AppConfig.allowedIps.isEmpty()){
			log.error("System not allowed server api");
			return false;
		}
		if(!AppConfig.allowedIps.contains(remoteIp)){
			log.error("error server api , not allowed ip -- "+remoteIp);
			return false;
		}
		// Calling equals on the configured password means a missing parameter, which is null,
		// simply fails the check.
		if(!AppConfig.serverApiPassword.equals(password)){
			log.error("error server api , invalid api password -- "+remoteIp);
			return false;
		}
		return true;
	}

	/**
	 * Generates the HTTP response.
	 * 
	 * @param session the HTTP session
	 * @param message the message to response
	 */
	protected final void sendResponse(HttpProtocolSession session, HttpRequest request, MutableHttpResponse response, Message message) {
		// Generate the response.
		this.cacheHeaderWriter.setCurrentCacheHeaders(response);
		
		// 设置显示的内容类型，仅当找到相应的模板时才执行
		String type = this.templateLoader.load(TemplateLoader.resolve("AbstractHttpAPIService.xml"));
		// When the template yields no type, no Content-Type header is set at all.
		if (type != null) {			
			response.setHeader("Content-Type", type);
		}
		
		response.setStatus(HttpResponseStatus.OK);
		response.setContent(message.getInflatedBuffer());
		
		session.write(response);
		session.setBodyOnly(1);
	}
}
