package unnamed;

import org.apache.log4j.Logger;

import com.alsara.jchat.AppConfig;

public class StaffActivationHandler extends AbstractClientMessageHandler {

	static {
		Logger.getLogger(StaffActivationHandler.class);
	}

	public StaffActivationHandler() {

	}

	@Override
	public final void handle(ClientSession c, Object obj) {
		Message msg = (Message) obj;
		ChatClient client = this.findUser(c, obj);
		if (client == null) {
			return;
		}
		
		if (AppConfig.getPathConfig() instanceof PolicyRequestHandler && !AppConfig.isReservedName(client.getUserId()))
			return;

		if (!client.isAdmin()) {
			return;
		}

		StaffSession ss = null;

		int activateType = Integer.parseInt(msg.getAttribute("ac").getValue());

		if (activateType == 0) {
			ss = AppConfig.findStaffByType(0);
			if (ss != null) {
				ss.sendLogin();
			}
		} else {
			ss = AppConfig.findStaffByType(0);
			if (ss != null) {
				ss.sendLogout();
			}
		}
	}
}
