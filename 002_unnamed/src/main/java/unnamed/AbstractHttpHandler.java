package unnamed;

import org.apache.asyncweb.common.HttpRequest;

import com.alsara.jchat.AppConfig;

/**
 * Base of the file transfer services over HTTP (upload and download).
 */
public abstract class AbstractHttpHandler implements MessageHandler {

	/**
	 * @return true when the request's group may use the service
	 */
	protected abstract boolean isAccessible(HttpRequest request);

	/**
	 * A request is permitted when its referrer passes the domain whitelist and its group may use
	 * the service.
	 */
	protected final boolean isPermitted(HttpRequest request) {
		return AppConfig.domainWhitelist.isAllowedDomain(request.getHeader("Referer")) && isAccessible(request);
	}

	/**
	 * @return true for a file name that is not empty
	 */
	protected static boolean isValidFilename(String name) {
		return name != null && name.trim().length() > 0;
	}
}
