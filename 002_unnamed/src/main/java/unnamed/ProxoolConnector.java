package unnamed;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.logicalcobwebs.proxool.configuration.PropertyConfigurator;

/**
 * Registers a pool under the configured root path as its alias and hands out connections from it
 * through DriverManager.
 */
public class ProxoolConnector
{
    private static final Logger logger = Logger.getLogger(ProxoolConnector.class);
    protected PoolConfig config;

    public ProxoolConnector(PoolConfig config)
    {
        this.config = config;
    }


    public final boolean testConnection()
    {
        boolean connected = false;

        try
        {
            Properties info = new Properties();
            // openConnection builds its URL as "proxool." plus this same root path, so the alias
            // and that URL always use the same value.
            info.put("jdbc-0.proxool.alias", config.getRootPath());

            info.put("jdbc-0.proxool.driver-class", config.getDriverClass());
            info.put("jdbc-0.proxool.driver-url", config.getDriverUrl());

            info.put("jdbc-0.user", config.getUser());
            info.put("jdbc-0.password", config.getPassword());

            // Numeric and boolean settings are turned into strings with + "" before they go into
            // the Properties.
            info.put("jdbc-0.proxool.house-keeping-sleep-time", config.getHouseKeepingSleepTime() + "");
            info.put("jdbc-0.proxool.house-keeping-test-sql", config.getHouseKeepingTestSql());
            info.put("jdbc-0.proxool.maximum-connection-count", config.getMaximumConnectionCount() + "");
            info.put("jdbc-0.proxool.minimum-connection-count", config.getMinimumConnectionCount() + "");
            info.put("jdbc-0.proxool.maximum-connection-lifetime", config.getMaximumConnectionLifetime() + "");
            info.put("jdbc-0.proxool.simultaneous-build-throttle", config.getSimultaneousBuildThrottle() + "");
            info.put("jdbc-0.proxool.recently-started-threshold", config.getRecentlyStartedThreshold() + "");
            info.put("jdbc-0.proxool.overload-without-refusal-lifetime", config.getOverloadWithoutRefusalLifetime() + "");
            info.put("jdbc-0.proxool.maximum-active-time", config.getMaximumActiveTime() + "");
            info.put("jdbc-0.proxool.verbose", config.isVerbose() + "");
            info.put("jdbc-0.proxool.trace", config.isTrace() + "");
            info.put("jdbc-0.proxool.fatal-sql-exception", config.getFatalSqlException());
            info.put("jdbc-0.proxool.prototype-count", config.getPrototypeCount() + "");

            PropertyConfigurator.configure(info);

            // Loading the driver class lets DriverManager resolve the "proxool." URLs used in
            // openConnection.
            Class.forName("org.logicalcobwebs.proxool.ProxoolDriver");

            // At this point success only means the pool was configured; the query below checks the
            // user table itself.
            connected = true;

        }
        catch (Exception ex)
        {
            System.out.println(config.getDriverUrl() + " connection error : " + ex);
            connected = false;
        }

        if (connected)
        {
            DbOperator dbOperator = new DbOperator(this);
            try
            {
                // The table and column names from the config are spliced into the SQL text, and
                // only the value "test" is bound. The query succeeds whether or not such a row
                // exists, so it verifies the table and column.
                String sql = "select " + this.config.getUsernameField() + " from " + this.config.getUserTable() +
                             " where " + this.config.getUsernameField() + "=?";
                dbOperator.prepare(sql);
                dbOperator.setString(1, "test");
                dbOperator.executeQuery();
                connected = true;
            }
            catch (Exception ex)
            {
                System.out.println("Your database setting error , please check your user-table, username-field, password-field, or your datebase is used in another process:" + ex);
                logger.error("Your database setting error , please check your user-table, username-field, password-field, or your datebase is used in another process:" + ex);
                connected = false;
            }
            finally
            {
                // Closed in finally so the probe connection is released whether the query fails or
                // not.
                dbOperator.close();
            }
        }

        return connected;
    }

    public Connection openConnection() throws SQLException
    {
        Connection con = DriverManager.getConnection("proxool." + this.config.getRootPath());
        return con;
    }

    /**
     * Returns the PoolConfig.
     */
    public final PoolConfig getConfig()
    {
        return this.config;
    }

}
