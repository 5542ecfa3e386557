/*
 * A ProxoolConnector built from a PoolConfig, with no behaviour of its own.
 */
package unnamed;

public final class SessionHandler extends ProxoolConnector {
    public SessionHandler(PoolConfig config) {
        super(config);
    }
}
