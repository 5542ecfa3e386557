/*
 * Reads Oracle pool settings from the XML file at getConfigFile into the inherited PoolConfig
 * fields. The driver class is fixed, and the JDBC URL is chosen by the root's mode attribute. The
 * pool element, credentials, user table field names and enable-md5 flag are read the same way for
 * every mode.
 */
package unnamed;

import java.io.File;

import org.jdom.Document;
import org.jdom.Element;

import com.alsara.core.util.XmlUtil;

/**
 * 加载oracle的配置文件
 * 
 */
public final class OracleDbConfig extends PoolConfig {
    /**
     * 加载配置
     */
    public final void loadConfig() {

        File file = new File(getConfigFile());

        Document doc = XmlUtil.readDocument(file);
        Element root = doc.getRootElement();

        String mode = root.getAttribute("mode").getValue();
        // Stays empty when mode is neither thin nor oci, ignoring case, and the empty string is
        // then stored as the driver URL.
        String url = "";
        
        Element pool = root.getChild("connection-pool");
        loadConfig(pool);
        
        setPassword(root.getChild("database-password").getText());
        setUser(root.getChild("database-user").getText());

        setDriverClass("oracle.jdbc.driver.OracleDriver");

        // Thin mode joins host, port and sid with colons; for example, host db1, port 1521 and sid
        // orcl give jdbc:oracle:thin:@db1:1521:orcl.
        if (mode.equalsIgnoreCase("thin")) {
        	Element thin = root.getChild("thin");

            String dbHost = thin.getChild("database-host").getText();
            String dbPort = thin.getChild("database-port").getText();
            String dbSid = thin.getChild("database-sid").getText();

            url = "jdbc:oracle:thin:@" + dbHost + ":" + dbPort +
                ":" + dbSid;
        } else if (mode.equalsIgnoreCase("oci")) {
        	Element oci = root.getChild("oci");

            String serviceName = oci.getChild("service-name").getText();
            
            // OCI mode uses only the service name; for example, svc gives jdbc:oracle:oci8:@svc.
            url = "jdbc:oracle:oci8:@" + serviceName;
        }

        setDriverUrl(url);

        setUserTable(root.getChild("user-table").getText());
        setUsernameField(root.getChild("username-field").getText());
        setPasswordField(root.getChild("password-field").getText());

        setEnableMd5(root.getChild("enable-md5").getText().equalsIgnoreCase("ON") ? true : false);
    }
}
