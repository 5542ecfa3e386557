package unnamed;

import org.apache.http.nio.reactor.SessionRequest;
import org.apache.http.nio.reactor.SessionRequestCallback;
import org.apache.log4j.Logger;

import com.alsara.core.util.EventDispatcher;
import com.alsara.core.util.LogEvent;
import com.alsara.core.util.LoggerAdapter;

public class AsyncAuthCallback implements SessionRequestCallback {
  private static final Logger log = Logger.getLogger(AsyncAuthCallback.class);
  final ReplyStatus response;

  public AsyncAuthCallback(ReplyStatus response) {
    this.response = response;
  }

  public void cancelled(SessionRequest request) {
  }

  public void completed(SessionRequest request) {
  }

  public void failed(SessionRequest request) {
    HttpExchange exchange = null;
    HttpSession session = null;
    if ((session = (exchange = (HttpExchange) request.getAttachment())
        .getOwner()) != null) {
      String url = exchange.getUrl();
      Runnable task = new ResponseTask(this, session);
      UrlAuthDispatcher.getInstance().getExecutor().execute(task);
      EventDispatcher
          .getInstance()
          .dispatch(
              new LogEvent(
                  new LoggerAdapter(log),
                  "AsyncAuthUrl catched failed error: -- " + url,
                  2));
    }
    request.cancel();
  }

  public void timeout(SessionRequest request) {
    HttpExchange exchange = null;
    HttpSession session = null;
    if ((session = (exchange = (HttpExchange) request.getAttachment())
        .getOwner()) != null) {
      String url = exchange.getUrl();
      Runnable task = new FlushTask(this, session);
      UrlAuthDispatcher.getInstance().getExecutor().execute(task);
      EventDispatcher
          .getInstance()
          .dispatch(
              new LogEvent(
                  new LoggerAdapter(log),
                  "AsyncAuthUrl catched connection timeout error: -- " + url,
                  2));
    }
    request.cancel();
  }
}
