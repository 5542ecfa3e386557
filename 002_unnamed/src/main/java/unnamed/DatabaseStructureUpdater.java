package unnamed;

import com.alsara.core.util.EventDispatcher;
import com.alsara.core.util.LogEvent;
import com.alsara.core.util.LoggerAdapter;
import com.alsara.jchat.AppConfig;
import com.alsara.jchat.metadata.DatabaseScript;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Applies the schema script for the configured database type. Each statement runs only when the
 * current schema still needs it, so repeated runs change nothing already applied.
 */
public class DatabaseStructureUpdater {
	private static Logger log = Logger.getLogger(DatabaseStructureUpdater.class);

	/**
	 * Runs an entry's child statements in order. The first failure throws and skips the rest.
	 */
	private static void runStatement(final DbOperator dbHelper, final Message sql) throws SQLException {
		List<Message> statements = sql.getChildren();
		Iterator<Message> iterator = statements.iterator();
		while (iterator.hasNext()) {
			Message statement = iterator.next();
			dbHelper.prepare(statement.getValue());
			dbHelper.executeUpdate();
		}
	}
	
	public static void update(final DbOperator dbHelper) {
		try {
			String dbType = null;
			// Any configuration other than DatabaseConfigLoader3 gets the derby script.
			if (AppConfig.getConnector().getConfig() instanceof DatabaseConfigLoader3) {
				dbType = "mysql";
			} else {
				boolean isDerby = AppConfig.getConnector().getConfig() instanceof DatabaseConfigLoader;
				dbType = "derby";
			}
			
			Message databaseScript = DatabaseScript.getDatabaseScript(dbType);
			if (databaseScript != null) {
				List<Message> tables = databaseScript.getChildren();
				Iterator<Message> iterator = tables.iterator();
				while (iterator.hasNext()) {
					Message table = iterator.next();
					String tableName = table.getName();
					Message sqlList = table.getChild("sql-list");
					if (sqlList != null) {
						List<Message> sqls = sqlList.getChildren();
						Iterator<Message> sqlIterator = sqls.iterator();
						while (sqlIterator.hasNext()) {
							Message sql = sqlIterator.next();
							String type = sql.getAttribute("type").getValue();
							// Entries with any other type are skipped.
							if (type.equals("create")) {
								if (!dbHelper.hasTable(tableName)) {
									runStatement(dbHelper, sql);
								}
							} else if (type.equals("drop")) {
								if (dbHelper.hasTable(tableName)) {
									runStatement(dbHelper, sql);
								}
							} else if (type.equals("alter")) {
								// With a column, a drop action runs only if the column exists, and
								// any other action runs only if it is missing. Without a column,
								// the entry runs whenever the table exists.
								if (sql.getAttribute("column") != null) {
									String columnName = sql.getAttribute("column").getValue();
									String action = "";
									if (sql.getAttribute("action") != null) {
										action = sql.getAttribute("action").getValue();
									}
									if (action.length() > 0 && action.equalsIgnoreCase("drop")) {
										if (dbHelper.hasColumn(tableName, columnName)) {
											runStatement(dbHelper, sql);
										}
									} else {
										if (!dbHelper.hasColumn(tableName, columnName)) {
											runStatement(dbHelper, sql);
										}
									}
								} else {
									if (dbHelper.hasTable(tableName)) {
										runStatement(dbHelper, sql);
									}
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			// One failure stops all remaining entries and is only logged.
			EventDispatcher.getInstance().dispatch(new LogEvent(new LoggerAdapter(log), "update database structure error: " + e, 2));
		} finally {
			// The helper is closed on every path, so it cannot be reused afterwards.
			dbHelper.close();
		}
	}
	
}
