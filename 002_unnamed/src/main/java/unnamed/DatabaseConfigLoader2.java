/*
 * Reads the XML file named by getConfigFile, passes its connection-pool element to the inherited
 * loadConfig, then sets the database credentials, a SQL Server driver and URL, the user table and
 * field names, and the MD5 flag. Every child element read here must exist, or getText fails on
 * null.
 */
package unnamed;

import java.io.File;

import org.jdom.Document;
import org.jdom.Element;

import com.alsara.core.util.XmlUtil;

public final class DatabaseConfigLoader2 extends PoolConfig {
	
	public final void loadConfig() {
		Document doc = XmlUtil.parseFile(new File(getConfigFile()));
		Element root = doc.getRootElement();
		Element config = root.getChild("connection-pool");
		loadConfig(config);
    
		setPassword(root.getChild("database-password").getText());
		setUser(root.getChild("database-user").getText());
		
		String host = root.getChild("database-host").getText();
		String port = root.getChild("database-port").getText();
		String database = root.getChild("database-name").getText();
		
		setDriverClass("com.microsoft.sqlserver.jdbc.SQLServerDriver");
		setDriverUrl("jdbc:sqlserver://"+ host + ":" + port +";"+ "databaseName" +"=" + database);
		
		setUserTable(root.getChild("user-table").getText());
		setUsernameField(root.getChild("username-field").getText());
		setPasswordField(root.getChild("password-field").getText());
		// Only "ON" in any case turns MD5 on; every other value turns it off.
		setEnableMd5(root.getChild("enable-md5").getText().equalsIgnoreCase("ON"));
	}
}
