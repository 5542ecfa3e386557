package unnamed;

/**
 * 
 * restart a process
 *
 */
final class ProcessRestarter implements Runnable {

  private final String command;

  ProcessRestarter(final ChatServer chatserver, final String execCommand) {
    command = execCommand;
  }

  public final void run() {
    startProcess();
  }

  private void startProcess() {

    try {
      final Process process = Runtime.getRuntime().exec(command);
      final StreamGobbler errorGobbler = new StreamGobbler(process.getErrorStream(), "ERROR");
      errorGobbler.start();
      final StreamGobbler outputGobbler = new StreamGobbler(process.getInputStream(), "STDOUT"); 
      outputGobbler.start();
      process.waitFor();
      process.destroy();
      Thread.sleep(60000L);

      ChatServer.LOG.error("Restart live help server sub process");
      // retry
      startProcess();
    } catch (Exception e) {
      ChatServer.LOG.error("Start live help server sub process error:" + e);
    }
  }
}
