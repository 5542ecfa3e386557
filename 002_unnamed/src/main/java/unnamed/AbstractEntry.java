/*
 * Holds a database pool's user, password, driver class and URL, an MD5 flag, three table and field
 * name strings and a config file path as mutable bean properties whose accessors are final, so
 * subclasses can't override them.
 */
package unnamed;

/**
 * The connection settings of a database pool, read from its file under etc by the PoolConfig
 * subclass of each database type.
 */
public abstract class AbstractEntry
{
	/**
	 * Every string property starts as the empty string, so getters return "" rather than null
	 * until a setter runs; the setters store whatever they are given, null included.
	 */
	private String user = "";
	private String password = "";
	private String driverClass = "";
	private String driverUrl = "";
	/**
	 * Defaults to false until setEnableMd5 is called.
	 */
	private boolean enableMd5;
	private String userTable = "";
	private String usernameField = "";
	private String passwordField = "";
	private String configFile = "";

	public final String getUser()
	{
		return user;
	}

	public final void setUser(String user)
	{
		this.user = user;
	}


	public final String getPassword()
	{
		return password;
	}


	public final void setPassword(String password)
	{
		this.password = password;
	}


	public final String getDriverClass()
	{
		return driverClass;
	}


	public final void setDriverClass(String driverClass)
	{
		this.driverClass = driverClass;
	}


	public final String getDriverUrl()
	{
		return driverUrl;
	}


	public final void setDriverUrl(String driverUrl)
	{
		this.driverUrl = driverUrl;
	}


	public final boolean isEnableMd5()
	{
		return enableMd5;
	}


	public final void setEnableMd5(boolean enableMd5)
	{
		this.enableMd5 = enableMd5;
	}


	public final String getUserTable()
	{
		return userTable;
	}


	public final void setUserTable(String userTable)
	{
		this.userTable = userTable;
	}


	public final String getUsernameField()
	{
		return usernameField;
	}


	public final void setUsernameField(String usernameField)
	{
		this.usernameField = usernameField;
	}


	public final String getPasswordField()
	{
		return passwordField;
	}


	public final void setPasswordField(String passwordField)
	{
		this.passwordField = passwordField;
	}
	
	/**
	 * Stored and returned unchanged; nothing in this class reads it.
	 */
	public final void setConfigFile(String configFile)
	{
		this.configFile = configFile;
	}
	
	public final String getConfigFile()
	{
		return configFile;
	}
}
