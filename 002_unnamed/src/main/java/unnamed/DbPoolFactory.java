/*
 * Chooses a ProxoolConnector implementation from the runtime type of the pool config; the branches
 * are tested in order and the first match wins. A config of none of these types is logged as an
 * error and yields null, so callers must check the result.
 */
package unnamed;

import org.apache.log4j.Logger;

public class DbPoolFactory {

    private static final Logger logger = Logger
            .getLogger(DbPoolFactory.class);

    public static ProxoolConnector createPool(PoolConfig config) {
        if (config instanceof DatabaseConfigLoader3) {
            return new SessionHandler(config);
        } else if (config instanceof OracleDbConfig) {
            return new ConfigurationResult(config);
        } else if (config instanceof DatabaseConfigLoader || config instanceof JdbcAuthConfig) {
            return new ProxoolConnectionFactory(config);
        } else if (config instanceof OdbcDbConfig) {
            return new ServiceAdapter(config);
        } else if (config instanceof DatabaseConfigLoader2) {
            return new StandardConnectionFactory(config);
        }

        logger.error("DB pool setting error");
        return null;
    }

}
