package unnamed;

import org.apache.log4j.Logger;

public class DbPoolFactory {

    private static final Logger logger = Logger
            .getLogger(DbPoolFactory.class);

    /**
     * The first matching instanceof wins, so the order of checks matters for a config that extends
     * more than one type. An unknown type is logged and null is returned, so callers must check
     * for null.
     */
    public static ConnectionSource createPool(ConfigLoaderBase config) {
        if (config instanceof MailSender) {
            return new MailConnectionFactory(config);
        } else if (config instanceof AbstractOracleConfig) {
            return new OracleConnectionFactory(config);
        } else if (config instanceof DerbyDatabaseConfig) {
            return new ProxoolConnectionFactory(config);
        } else if (config instanceof OdbcDatabaseConfig) {
            return new ServiceAdapter(config);
        } else if (config instanceof SqlServerDatabaseConfig) {
            return new StandardConnectionFactory(config);
        }

        logger.error("DB pool setting error");
        return null;
    }

}
