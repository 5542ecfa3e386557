package unnamed;

import java.util.List;

import org.apache.log4j.Logger;

import com.alsara.jchat.AppConfig;

public class UpdateOcmHandler extends AbstractClientMessageHandler {

	static {
		Logger.getLogger(UpdateOcmHandler.class);
	}

	public UpdateOcmHandler() {

	}

	@Override
	public final void handle(ClientSession c, Object obj) {
		Message msg = (Message) obj;
		ChatClient client = this.findUser(c, obj);
		if (client == null) {
			return;
		}
		if (!client.isStaff()) {
			return;
		}
		ChatService group = client.getGroupRef();
		List clientList = null;
		Message clientInfo = null;
		Message req = null;
		String client_id = null;
		String ocm_op_user = null;
		long this_time = 0;
		OfflineMessage record = null;
		String rpmsg = "";
		int resultCode = 0;
		clientList = msg.getChildren();
		for (int i = 0; i < clientList.size(); i++) {
			clientInfo = (Message) clientList.get(i);
			client_id = clientInfo.getAttribute("id").getValue();
			ocm_op_user = clientInfo.getAttribute("op").getValue();
			this_time = System.currentTimeMillis();
			rpmsg = "";
			int status2 = Integer.parseInt(clientInfo.getAttribute("st")
					.getValue());
			if (AppConfig.getPathConfig() instanceof PolicyRequestHandler
					&& status2 == 3
					&& !AppConfig.isReservedName(client.getUserId())) {
				return;
			}
			if (clientInfo.getAttribute("rpmsg") != null) {
				rpmsg = clientInfo.getAttribute("rpmsg").getValue();
			}

			record = client.getStats().findItem(client_id);
			record.setOperateUser(ocm_op_user);
			record.setOperateTime(this_time);
			record.setStatus(status2);
			record.setReplyMessage(rpmsg);
			if (group.getDatabase().onSessionEnd(record)) {
				resultCode = 0;
			} else {
				resultCode = 1;
				break;
			}
		}
		req = null;
		if (resultCode == 0) {
			req = msg.clone();
		} else {
			req = new Message("UpdateOCM");
		}
		req.putAttribute("r", String.valueOf(resultCode));
		client.getConnection().send(req);

	}
}
