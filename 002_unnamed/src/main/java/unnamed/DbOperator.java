/*
 * Wraps one pooled JDBC connection and one current prepared statement: callers prepare SQL, bind
 * parameters by index, execute, then close, which releases both. The schema probes hasTable and
 * hasColumn retry names in original, upper and lower case, because database metadata may store
 * identifiers in either case. Failures when opening or closing are logged through the event
 * dispatcher rather than thrown.
 */
package unnamed;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Locale;

import org.apache.log4j.Logger;

import com.alsara.core.util.EventDispatcher;
import com.alsara.core.util.LogEvent;
import com.alsara.core.util.LoggerAdapter;

public class DbOperator {
	
	private static final Logger logger = Logger.getLogger(DbOperator.class);

	/**
	 * Left null when the pool throws in the constructor; close() then skips it.
	 */
	private Connection connection = null;

	/**
	 * Replaced by each prepare(); the setters and execute calls act on whichever statement is
	 * current.
	 */
	private PreparedStatement statement = null;

    public DbOperator(ProxoolConnector connectionSource) {
        try {
            connection = connectionSource.openConnection();
        } catch (Exception e) {
            connection = null;
            
            EventDispatcher.getInstance().dispatch(
					new LogEvent(new LoggerAdapter(logger), "AbstractDBOperator -- get connection from db pool error: "
							+ e, 2));
        }
    }

    /**
     * Any row that getTables returns for this exact name counts as a match; the result set is
     * closed even when next() throws.
     */
    private boolean tableExists(DatabaseMetaData dmd, String tableName)
			throws SQLException {
		final ResultSet rs = dmd.getTables(null, null, tableName, null);
		try {
			return rs.next();
		} finally {
			DbOperator.closeResultSet(rs);
		}
	}

	private boolean columnExists(DatabaseMetaData dmd, String tableName,
			String columnName) throws SQLException {
		final ResultSet columns = dmd.getColumns(null, null, tableName, columnName);
		try {
			return columns.next();
		} finally {
			DbOperator.closeResultSet(columns);
		}
	}

	/**
	 * Clears the previous statement's parameters, then makes a new statement for sql the current
	 * one, so parameters must be bound again after each call.
	 */
	public final void prepare(String sql) throws SQLException {
		if (statement != null) {
			statement.clearParameters();
		}
		statement = connection.prepareStatement(sql);
	}

	public final void setString(int index, String value)
			throws SQLException {
		statement.setString(index, value);
	}

	public final void setInt(int index, int value) throws SQLException {
		statement.setInt(index, value);
	}

	public final void setBoolean(int index, boolean value)
			throws SQLException {
		statement.setBoolean(index, value);
	}

    /**
     * Binds the date as text through setString, in java.sql.Date's yyyy-mm-dd form, not as an SQL
     * DATE.
     */
    public final void setDate(int index, Date value)
            throws SQLException {
        statement.setString(index, value.toString());
	}

	public final void setLong(int index, long value)
			throws SQLException {
    statement.setLong(index, value);
}

	public final ResultSet executeQuery() throws SQLException {
		return statement.executeQuery();
	}

	public final int executeUpdate() throws SQLException {
		return statement.executeUpdate();
	}

	/**
	 * Closes the statement first, then the connection; a failure in one is logged and does not
	 * stop the other, and statement is reset to null only after a successful close.
	 */
	public final void close() {
		if (statement != null) {
			try {
				statement.close();
				statement = null;
			} catch (Exception e) {

				EventDispatcher.getInstance().dispatch(
						new LogEvent(new LoggerAdapter(logger), "AbstractDBOperator -- close prepared statement error: "
								+ e, 2));
			}
		}

		if (connection != null) {
			try {
				connection.close();
			} catch (Exception e) {

				EventDispatcher.getInstance().dispatch(
						new LogEvent(new LoggerAdapter(logger), "AbstractDBOperator -- close connection error: " + e, 2));
			}
		}
	}

	/**
	 * Tries nine table/column case pairs and stops at the first hit. For example, "orders","Id"
	 * checks Id, ID and id against orders, ORDERS and orders.
	 */
	public final boolean hasColumn(String tableName, String columnName)
			throws SQLException {
		DatabaseMetaData dmd = getMetaData();

		if (columnExists(dmd, tableName, columnName)
				|| columnExists(dmd, tableName, columnName.toUpperCase(Locale.US))
				|| columnExists(dmd, tableName, columnName.toLowerCase(Locale.US))
				|| columnExists(dmd, tableName.toUpperCase(Locale.US), columnName)
				|| columnExists(dmd, tableName.toUpperCase(Locale.US), columnName
						.toUpperCase(Locale.US))
				|| columnExists(dmd, tableName.toUpperCase(Locale.US), columnName
						.toLowerCase(Locale.US))
				|| columnExists(dmd, tableName.toLowerCase(Locale.US), columnName)
				|| columnExists(dmd, tableName.toLowerCase(Locale.US), columnName
						.toUpperCase(Locale.US))
				|| columnExists(dmd, tableName.toLowerCase(Locale.US), columnName
						.toLowerCase(Locale.US))) {
			return true;
		}

		return false;
	}

	private DatabaseMetaData getMetaData() throws SQLException {
		return connection.getMetaData();
	}

    /**
     * Checks the name as given, then in upper and lower case, stopping at the first table found.
     */
    public final boolean hasTable(String tableName)
            throws SQLException {
        final DatabaseMetaData metaData = getMetaData();

        return tableExists(metaData, tableName)
                || tableExists(metaData, tableName.toUpperCase(Locale.US))
                || tableExists(metaData, tableName.toLowerCase(Locale.US));
    }

	/**
	 * A null-tolerant close that logs its errors, so it can run in finally blocks without masking
	 * the caller's result.
	 */
	private static void closeResultSet(final ResultSet result) {
		try {
			if (result == null) {
				return;
			}
			result.close();
		} catch (Exception e) {

			EventDispatcher.getInstance().dispatch(
					new LogEvent(new LoggerAdapter(logger), "AbstractDBOperator -- close jdbc result set error: " + e, 2));
		}
	}

	public final void setTimestamp(final int index, final Timestamp value)
			throws SQLException {
		statement.setTimestamp(index, value);
	}
	
}
