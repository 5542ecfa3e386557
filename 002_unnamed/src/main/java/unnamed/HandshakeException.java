package unnamed;

/**
 * 
 * handshake error
 * 
 */
public final class HandshakeException extends Exception {
  /**
   * Create a new HandshakeException instance.
   */
  protected HandshakeException() {
  }
}
