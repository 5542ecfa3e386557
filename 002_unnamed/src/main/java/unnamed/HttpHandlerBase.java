package unnamed;

import com.alsara.core.http.FixedKeepAlivePolicy;
import com.alsara.core.http.KeepAlivePolicy;
import com.alsara.core.http.StandardResponseFormatter;

/**
 * 
 * http handler base class
 * 
 */
public abstract class HttpHandlerBase extends SessionHandlerFactory {

  /**
   * default cache time in seconds: 5 * 60s
   */
	private int cacheSeconds = 5 * 60;
  /**
   * StandardResponseFormatter used by this handler
   */
  private StandardResponseFormatter responseFormatter = new StandardResponseFormatter();

  private KeepAlivePolicy cache = new FixedKeepAlivePolicy(cacheSeconds);

  /**
   * @return Returns the formatter.
   */
  public final StandardResponseFormatter getResponseFormatter() {
    return responseFormatter;
  }

  /**
   * @return Returns the cache.
   */
  public final KeepAlivePolicy getCache() {
    return cache;
  }
}
