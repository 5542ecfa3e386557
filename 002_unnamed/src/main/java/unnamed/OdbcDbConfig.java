/*
 * Reads the ODBC pool settings from the XML file at getConfigFile into the inherited PoolConfig
 * fields. The driver class is fixed, and the URL is built from dsn-name, so a dsn of chatdb gives
 * JDBC:ODBC:chatdb;. Every child element read must be present, because a missing one makes
 * getChild return null and getText fail. enable-md5 is true only for ON, in any letter case.
 */
package unnamed;

import java.io.File;

import org.jdom.Document;
import org.jdom.Element;

import com.alsara.core.util.XmlUtil;

/**
 * The configuration for ODBC connection pool.
 * 
 */
public final class OdbcDbConfig extends PoolConfig {
    /**
     * 加载配置
     */
    public final void loadConfig() {
        File file = new File(getConfigFile());

        Document doc = XmlUtil.readDocument(file);
        Element root = doc.getRootElement();

        String dsn = root.getChild("dsn-name").getText();

        Element pool = root.getChild("connection-pool");
        loadConfig(pool);

        setPassword(root.getChild("database-password").getText());
        setUser(root.getChild("database-user").getText());

        setDriverClass("sun.jdbc.odbc.JdbcOdbcDriver");
        setDriverUrl("JDBC:ODBC:" + dsn + ";");

        setUserTable(root.getChild("user-table").getText());
        setUsernameField(root.getChild("username-field").getText());
        setPasswordField(root.getChild("password-field").getText());
        setEnableMd5(root.getChild("enable-md5").getText().equalsIgnoreCase("ON") ? true : false);
    }
}
