package unnamed;

import java.io.File;

import org.jdom.Document;
import org.jdom.Element;

import com.alsara.core.util.XmlUtil;

public final class JdbcAuthConfig extends PoolConfig {

	public JdbcAuthConfig() {

	}

	public void loadConfig(){
		File f = new File(getConfigFile());
		Document doc = XmlUtil.load(f);
		Element groupConfig = doc.getRootElement();
		Element g = groupConfig.getChild("connection-pool");
		this.loadConfig(g);

		String username = "";
		if (groupConfig.getChild("database-user") != null) {
			username = groupConfig.getChild("database-user").getText();
		}
		setUser(username);

		String password = "";
		if (groupConfig.getChild("database-password") != null) {
			password = groupConfig.getChild("database-password").getText();
		}
		setPassword(password);

		setDriverClass(groupConfig.getChild("jdbc-driver").getText());
		setDriverUrl(groupConfig.getChild("jdbc-url").getText());
		setUserTable(groupConfig.getChild("user-table").getText());
		setUsernameField(groupConfig.getChild("username-field").getText());
		setPasswordField(groupConfig.getChild("password-field").getText());
		setEnableMd5((groupConfig.getChild("enable-md5").getText()
				.equalsIgnoreCase("ON")));
	}

}
