/*
 * Final ProxoolConnector subclass whose only constructor passes its PoolConfig straight to the
 * parent.
 */
package unnamed;

public final class ConfigurationResult extends ProxoolConnector {
  public ConfigurationResult(PoolConfig pconfig) {
    super(pconfig);
  }
}
