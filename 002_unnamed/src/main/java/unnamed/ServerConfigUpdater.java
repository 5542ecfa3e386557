package unnamed;

import org.apache.log4j.Logger;
import org.jdom.Document;

import com.alsara.core.util.XmlUtil;
import com.alsara.jchat.AppConfig;
import com.alsara.jchat.metadata.ServerXml;

public class ServerConfigUpdater extends SessionHandler2 {

	static {
		Logger.getLogger(ServerConfigUpdater.class);
	}

	public ServerConfigUpdater(ChatService group) {
		super(group);
	}

	public final Message applyServerConfig(Message message) {
		Message msg = message.clone();
		Message originalMessage = ServerXml.loadDefaultServerXml();

		if (mergeTemplate(originalMessage, msg)) {
			if (AppConfig.getPathConfig().getVersionInfo().getStatus() != 3) {
				String path = "etc" + AppConfig.fileSeparator + "groups"
						+ AppConfig.fileSeparator + "default" + AppConfig.fileSeparator + "server.xml";
				Document configDoc = new Document(Services.getInstance()
						.getCodec().toElement(msg));
				XmlUtil.save(configDoc, path);
			} else {
				getGroup().getDatabase().onMessage(getGroup().getGroupId(), msg);
			}
		}
		return msg;
	}

}
