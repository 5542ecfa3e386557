package unnamed;

import java.util.concurrent.Executor;

final class DaemonThreadExecutor implements Executor {
  DaemonThreadExecutor(TransportBase transport) {
  }

  public final void execute(Runnable task) {
    Thread t = new Thread(task);
    t.setDaemon(true);
    t.start();
  }
}
