package unnamed;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public final class ProxoolConnectionFactory extends ProxoolConnector {
	
	public ProxoolConnectionFactory(PoolConfig config) 
	{
		super(config);
	}

	/**
	 * Opens and returns a connection from the database.
	 * 
	 * @return A new database connection.
	 * @throws SQLException
	 *             thrown if the database connection could not be
	 *             successfully created.
	 */
	@Override
	public final Connection openConnection() throws SQLException
	{
		Connection con;
		// The URL is the root path with a "proxool." prefix, so root path "main" gives
		// "proxool.main".
		con = DriverManager.getConnection("proxool." + config.getRootPath());
		// Each returned connection commits every statement on its own.
		con.setAutoCommit(true);
		return con;
	}
}
