/*
 * Holds the connection-pool settings with built-in defaults. loadConfig(Element) overrides each
 * default from a matching child element, and subclasses supply the no-argument loadConfig that
 * reads their configured file. A missing element keeps its default, and an unparsable number is
 * ignored silently. Strings are taken verbatim, and booleans become true only for a
 * case-insensitive "true". rootPath is set only through setRootPath, and neither loadConfig shown
 * here touches it.
 */
package unnamed;

import org.jdom.Element;

/**
 * 数据库连接池的配置
 */
public abstract class PoolConfig extends AbstractEntry {

	private String rootPath = "";

	/**
	 * Default 40000, replaced by "house-keeping-sleep-time".
	 */
	private long houseKeepingSleepTime = 40000;

	private String houseKeepingTestSql = "select CURRENT_DATE";

	/**
	 * The defaults are maximum 10 and minimum 3; loadConfig accepts each value as given, with no
	 * range or ordering check between them.
	 */
	private int maximumConnectionCount = 10;

	private int minimumConnectionCount = 3;

	/**
	 * 1000*60*60*5 = 18,000,000, which fits in int arithmetic before widening to long.
	 */
	private long maximumConnectionLifetime = 1000 * 60 * 60 * 5; // 5 hours

	private int simultaneousBuildThrottle = 5;

	private int recentlyStartedThreshold = 40000;

	private long overloadWithoutRefusalLifetime = 50000;

	private long maximumActiveTime = 60000;

	private boolean verbose = false;

	private boolean trace = false;

	/**
	 * Replaced verbatim by "fatal-sql-exception", even when that element is empty.
	 */
	private String fatalSqlException = "Fatal error"; // default value

	private int prototypeCount = 2;

	public final void loadConfig(Element e) {
		Element tmp = e.getChild("house-keeping-sleep-time");
		if (tmp != null) {
			// getText is not trimmed, so " 500" or "abc" throws NumberFormatException here, which
			// is caught and keeps 40000.
			try {
				long i = Long.parseLong(tmp.getText());
				houseKeepingSleepTime = i;
			} catch (Exception ex) {
			}
		}
		if ((tmp = e.getChild("house-keeping-test-sql")) != null) {
			String s = tmp.getText();
			// Taken verbatim: an empty element sets an empty test query.
			houseKeepingTestSql = s;
		}
		if ((tmp = e.getChild("maximum-connection-count")) != null) {
			try {
				int i = Integer.parseInt(tmp.getText());
				maximumConnectionCount = i;
			} catch (Exception ex) {
			}
		}
		if ((tmp = e.getChild("minimum-connection-count")) != null) {
			try {
				int i = Integer.parseInt(tmp.getText());
				minimumConnectionCount = i;
			} catch (Exception ex) {
			}
		}
		if ((tmp = e.getChild("maximum-connection-lifetime")) != null) {
			try {
				long i = Long.parseLong(tmp.getText());
				maximumConnectionLifetime = i;
			} catch (Exception ex) {
			}
		}
		if ((tmp = e.getChild("simultaneous-build-throttle")) != null) {
			try {
				int i = Integer.parseInt(tmp.getText());
				simultaneousBuildThrottle = i;
			} catch (Exception ex) {
			}
		}
		if ((tmp = e.getChild("recently-started-threshold")) != null) {
			try {
				int i = Integer.parseInt(tmp.getText());
				recentlyStartedThreshold = i;
			} catch (Exception ex) {
			}
		}
		if ((tmp = e.getChild("overload-without-refusal-lifetime")) != null) {
			try {
				long i = Long.parseLong(tmp.getText());
				overloadWithoutRefusalLifetime = i;
			} catch (Exception ex) {
			}
		}
		if ((tmp = e.getChild("maximum-active-time")) != null) {
			try {
				long i = Long.parseLong(tmp.getText());
				maximumActiveTime = i;
			} catch (Exception ex) {
			}
		}
		if ((tmp = e.getChild("verbose")) != null) {
			// "TRUE" gives true, while "yes" or "1" gives false.
			boolean b = tmp.getText().equalsIgnoreCase("true");
			verbose = b;
		}
		if ((tmp = e.getChild("trace")) != null) {
			boolean b = tmp.getText().equalsIgnoreCase("true");
			trace = b;
		}
		if ((tmp = e.getChild("fatal-sql-exception")) != null) {
			String s = tmp.getText();
			fatalSqlException = s;
		}
		// Parsed like the other integers: bad text keeps the default 2.
		if ((tmp = e.getChild("prototype-count")) != null) {
			try {
				int i = Integer.parseInt(tmp.getText());
				prototypeCount = i;
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Reads the file set by setConfigFile into the settings.
	 */
	public abstract void loadConfig();

	public final String getRootPath() {
		return rootPath;
	}

	public final void setRootPath(String s) {
		rootPath = s;
	}

	public final String getFatalSqlException() {
		return fatalSqlException;
	}

	public final long getHouseKeepingSleepTime() {
		return houseKeepingSleepTime;
	}

	/**
	 * @return Returns the houseKeepingTestsql.
	 */
	public final String getHouseKeepingTestSql() {
		return houseKeepingTestSql;
	}

	/**
	 * @return Returns the maximumActiveTime.
	 */
	public final long getMaximumActiveTime() {
		return maximumActiveTime;
	}

	/**
	 * @return Returns the maximumConnectionCount.
	 */
	public final int getMaximumConnectionCount() {
		return maximumConnectionCount;
	}

	/**
	 * @return Returns the maximumConnectionLifetime.
	 */
	public final long getMaximumConnectionLifetime() {
		return maximumConnectionLifetime;
	}

	/**
	 * @return Returns the minimumConnectionCount.
	 */
	public final int getMinimumConnectionCount() {
		return minimumConnectionCount;
	}

	/**
	 * @return Returns the overloadWithoutRefusalLifetime.
	 */
	public final long getOverloadWithoutRefusalLifetime() {
		return overloadWithoutRefusalLifetime;
	}

	/**
	 * @return Returns the prototypeCount.
	 */
	public final int getPrototypeCount() {
		return prototypeCount;
	}

	/**
	 * @return Returns the recentlyStartedThreshold.
	 */
	public final int getRecentlyStartedThreshold() {
		return recentlyStartedThreshold;
	}

	/**
	 * @return Returns the simultaneousBuildThrottle.
	 */
	public final int getSimultaneousBuildThrottle() {
		return simultaneousBuildThrottle;
	}

	/**
	 * @return Returns the trace.
	 */
	public final boolean isTrace() {
		return trace;
	}

	/**
	 * @return Returns the verbose.
	 */
	public final boolean isVerbose() {
		return verbose;
	}
}
