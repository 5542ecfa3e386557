/* Stand-in for the Red5 media server host (its old API is served by no registry): only the members the whiteboard application calls. */
package org.red5.server.api;

/** The connection of the call the host is serving on this thread. */
public final class Red5 {
    private static final ThreadLocal<IConnection> CONNECTION = new ThreadLocal<IConnection>();

    public static IConnection getConnectionLocal() {
        return CONNECTION.get();
    }

    public static void setConnectionLocal(IConnection connection) {
        CONNECTION.set(connection);
    }
}
