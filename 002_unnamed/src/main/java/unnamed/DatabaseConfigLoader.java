/*
 * Reads the database XML file named by getConfigFile and copies its pool, credential, driver,
 * user-table and MD5 settings into the inherited PoolConfig setters.
 */
package unnamed;

import com.alsara.core.util.XmlUtil;

import java.io.File;

import org.jdom.Document;
import org.jdom.Element;

public final class DatabaseConfigLoader extends PoolConfig {

    public final void loadConfig() {
        Document db = XmlUtil.readDocument(new File(getConfigFile()));
        Element e = db.getRootElement();

        loadConfig(e.getChild("connection-pool"));

        // The user and password elements are optional and default to empty strings. The elements
        // after them are read without a null check, so a missing one throws a
        // NullPointerException.
        String user = "";
        if (e.getChild("database-user")!= null) user = e.getChild("database-user").getText();
        setUser(user);

        String password = "";
        if (e.getChild("database-password")!= null)  password = e.getChild("database-password").getText();
        setPassword(password);

        setDriverClass(e.getChild("jdbc-driver").getText());
        setDriverUrl(e.getChild("jdbc-url").getText());

        setUserTable(e.getChild("user-table").getText());
        setUsernameField(e.getChild("username-field").getText());
        setPasswordField(e.getChild("password-field").getText());

        // MD5 is enabled only when the text equals "ON", ignoring case; any other value disables
        // it.
        setEnableMd5(e.getChild("enable-md5").getText().equalsIgnoreCase("ON"));

    }

}
