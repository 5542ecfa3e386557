package unnamed;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.asyncweb.common.MutableHttpResponse;

/**
 * Sets cache related headers on HTTP responses.
 */
public final class HttpCacheHeaders {

	private SimpleDateFormat httpDateFormat;

	public HttpCacheHeaders() {
		// HTTP date format, always in GMT
		httpDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
		// SimpleDateFormat keeps mutable state, so one HttpCacheHeaders should not be used by
		// several threads at once.
		httpDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
	}

	public final boolean setFileCacheHeaders(File file, MutableHttpResponse hres) {
		long now = System.currentTimeMillis();
		long lastModified = file.lastModified();
		// In seconds: a file changed 5000 ms ago gives "max-age=5". A missing file has
		// lastModified 0, so the value is now in seconds.
		long timeDiff = (now - lastModified) / 1000;

		// HTTP cache control related
		hres.setHeader("Cache-Control", "max-age=" + timeDiff);
		hres.setHeader("Last-Modified", httpDateFormat.format(new Date(lastModified)));
		return true;
	}

	public final boolean setCurrentCacheHeaders(MutableHttpResponse hres) {
		long now = System.currentTimeMillis();
		// HTTP cache control related
		hres.setHeader("Cache-Control", "max-age=" + 0L);
		hres.setHeader("Last-Modified", httpDateFormat.format(new Date(now)));
		return true;
	}

}
