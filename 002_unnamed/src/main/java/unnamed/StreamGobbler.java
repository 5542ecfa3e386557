/*
 * Runs as a thread that reads an input stream line by line until it ends and discards every line,
 * because the output stream is always null; any read error is caught and logged.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;

/**
 * Thread that drains an input stream line by line.
 */
final class StreamGobbler extends Thread {

  private InputStream is;

  private OutputStream os;

  StreamGobbler(InputStream is, String type) {
    this(is, type, null);
    setName("Strame Gobbler " + type + " Thread");
  }

  /**
   * The redirect stream is ignored; output is always discarded.
   */
  private StreamGobbler(InputStream is, String type, OutputStream redirect) {
    this.is = is;
    // Set to null whatever redirect is passed, so run never builds a PrintWriter and each line
    // read is dropped.
    this.os = null;
  }

  @Override
  public final void run() {
    try {
      PrintWriter pw = null;
      if (this.os != null) {
        pw = new PrintWriter(this.os);
      }

      InputStreamReader isr = new InputStreamReader(this.is);
      BufferedReader br = new BufferedReader(isr);
      String line = null;
      // Loops until readLine returns null at end of stream; a read that blocks keeps the thread
      // alive.
      while ((line = br.readLine()) != null) {
        if (pw != null) {
          pw.println(line);
        }
      }
      if (pw != null) {
        pw.flush();
      }
    } catch (Exception ex) {
      ChatServer.LOG.error(new StringBuilder().append("Stream gobbler error:")
          .append(ex).toString());
    }
  }
}
