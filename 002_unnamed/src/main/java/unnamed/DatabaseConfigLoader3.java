package unnamed;

import java.io.File;

import org.jdom.Document;
import org.jdom.Element;

import com.alsara.core.util.XmlUtil;

/**
 * 
 * load mysql connection config
 * 
 */
public final class DatabaseConfigLoader3 extends PoolConfig {

  /**
   * loadConfig from the config file
   */
  public final void loadConfig() {
    final Document document = XmlUtil.readDocument(new File(getConfigFile()));
    final Element root = document.getRootElement();

    final Element poolConfig = root.getChild("connection-pool");
    super.loadConfig(poolConfig);

    setPassword(root.getChild("database-password").getText());
    setUser(root.getChild("database-user").getText());
    final String databaseHost = root.getChild("database-host").getText();
    final String databaseName = root.getChild("database-name").getText();
    setDriverClass("com.mysql.jdbc.Driver");
    final String url = "jdbc:mysql://" + databaseHost + "/" + databaseName;
    setDriverUrl(url + "?useUnicode=true&characterEncoding=utf-8&autoReconnect=true&nullDatabaseMeansCurrent=true"); 

    setUserTable(root.getChild("user-table").getText());
    setUsernameField(root.getChild("username-field").getText());
    setPasswordField(root.getChild("password-field").getText());
    setEnableMd5(root.getChild("enable-md5").getText().equalsIgnoreCase("ON"));
  }
}
