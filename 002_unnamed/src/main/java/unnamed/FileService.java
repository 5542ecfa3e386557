package unnamed;

import java.io.File;
import java.io.IOException;

import org.apache.asyncweb.common.DefaultHttpResponse;
import org.apache.asyncweb.common.HttpRequest;
import org.apache.asyncweb.common.HttpResponseStatus;
import org.apache.asyncweb.common.MutableHttpResponse;

import com.alsara.core.http.HttpProtocolSession;

/**
 * Serves the static files under a document root: the request path below the prefix names the
 * file (a folder gives its index.html), sent with the content type of its extension. A referrer
 * that the whitelist refuses gets 403, a file that isn't there 404.
 */
public final class FileService implements MessageHandler {

	private DomainWhitelist whitelist;

	private String prefix;

	private String documentRoot;

	private FileBufferReader2 reader = new FileBufferLoader();

	private HttpCacheHeaders cacheHeaders = new HttpCacheHeaders();

	private TemplateLoader contentTypes = new TemplateLoader();

	public FileService(DomainWhitelist whitelist, String prefix, String documentRoot) {
		this.whitelist = whitelist;
		this.prefix = prefix;
		this.documentRoot = documentRoot;
	}

	public final void handle(ClientSession session, Object message) {
		HttpProtocolSession httpSession = (HttpProtocolSession) session;
		HttpRequest request = (HttpRequest) message;
		MutableHttpResponse response = new DefaultHttpResponse();
		String path = request.getRequestUri().getPath();

		File file = null;
		if (path.startsWith(prefix)) {
			file = new File(documentRoot, path.substring(prefix.length()));
			if (file.isDirectory()) {
				file = new File(file, "index.html");
			}
		}
		if (!whitelist.isAllowedDomain(request.getHeader("Referer"))) {
			response.setStatus(HttpResponseStatus.FORBIDDEN);
		} else if (file == null || !file.isFile() || !isInside(documentRoot, file)) {
			response.setStatus(HttpResponseStatus.NOT_FOUND);
		} else {
			String type = contentTypes.load(TemplateLoader.resolve(file.getName()));
			response.setHeader("Content-Type", type == null ? "application/octet-stream" : type);
			cacheHeaders.setFileCacheHeaders(file, response);
			response.setContent(reader.toBuffer(file));
		}
		httpSession.write(response);
	}

	// ".." in the path must not lead out of the document root
	private static boolean isInside(String root, File file) {
		try {
			String base = new File(root).getCanonicalPath();
			if (!base.endsWith(File.separator)) {
				base = base + File.separator;
			}
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}
}
