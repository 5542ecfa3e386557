package unnamed;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.log4j.Logger;

import com.alsara.jchat.AppConfig;

public class DisconnectClientHandler extends AbstractClientMessageHandler {

	static {
		Logger.getLogger(DisconnectClientHandler.class);
	}

	public DisconnectClientHandler() {

	}

	@Override
	public final void handle(ClientSession session, Object message) {
		Message msg = (Message) message;
		ChatClient client = this.findUser(session, message);
		if (client == null) {
			return;
		}
		if (client.isStaff() || client.isAdmin()) {
			
			if (AppConfig.getPathConfig() instanceof PolicyRequestHandler && !AppConfig.isReservedName(client.getUserId()))
				return;
			
			ChatService group = client.getGroupRef();
			Room room = null;
			int resultCode = 0;
			
			String clientString = msg.getAttribute("id").getValue();
			String ipString = msg.getAttribute("ip").getValue();
			int disconnectTpye = Integer.parseInt(msg.getAttribute("t")
					.getValue());
			String operatorStaff = client.getUserId();
			group.getFilter();
			long operateTime = System.currentTimeMillis();

			boolean isStaff = client.isAdmin() ? false : true;

			Message rsp = msg.clone();
			rsp.putAttribute("staff", client.getUserId());
			rsp.putAttribute("isa", client.isAdmin() ? "1" : "0");

			// type 1 disconnects by IP address, type 0 by client id
			if (disconnectTpye == 1) {
				resultCode = ChatService.isResolvable(ipString) ? 0 : 1;
				try {
					rsp.putAttribute("ip", InetAddress.getByName(ipString)
							.getHostAddress());
				} catch (UnknownHostException e) {
					throw sneakyThrow(e);
				}
			}

			if (resultCode == 0) {
				resultCode = group.banVisitor(disconnectTpye, clientString, ipString,
						isStaff ? 1 : 0, operatorStaff, operateTime);
				if (resultCode == 0) {
					rsp.putAttribute("d", String.valueOf(operateTime));
				}
			}

			rsp.putAttribute("r", String.valueOf(resultCode));
			if (resultCode == 0) {
				Message ban = null;
				if (!client.isAdmin()) {
					client.incrementReplyCounter();
					ban = rsp.clone();
					ban.removeAttribute("r");
					group.broadcastToSessions(ban);
				}

				Room[] roomList = group.getRooms();
				for (int i = 0; i < roomList.length; i++) {
					room = roomList[i];
					ChatClient[] clientList = room.getClients();
					if (disconnectTpye == 1) {
						for (int j = 0; j < clientList.length; j++) {
							if (clientList[j].getIp().equalsIgnoreCase(ipString)
									&& !clientList[j].isStaff()
									&& !clientList[j].isAdmin()) {
								if (clientList[j].getConnection() instanceof FilteredSession) {
									try {
										if(clientList[j].getStaffClient()!=null){
											clientList[j].getStaffClient().getConnection().send(rsp);
											clientList[j].getConnection().send(rsp);
										}
									} catch (Exception ignore) {
									}
									SettingsRegistry.killConnection(clientList[j]
											.getConnection());
								} else {
									if (clientList[j].getConnection() != null) {
										clientList[j].getConnection().send(rsp);
										SettingsRegistry.killConnection(clientList[j]
												.getConnection());
									} else {
										SettingsRegistry.killConnection(clientList[j]
												.getAttachment());
									}
								}
							}
						}
					} else if (disconnectTpye == 0) {
						for (int j = 0; j < clientList.length; j++) {
							if (clientList[j].getUserId().equalsIgnoreCase(
									clientString)
									&& !clientList[j].isStaff()
									&& !clientList[j].isAdmin()) {
								if (clientList[j].getConnection() instanceof FilteredSession) {
									try {
										clientList[j].getConnection().send(
														SettingsRegistry.hiddenSetting);
									} catch (Exception ignore) {
									}
									SettingsRegistry.killConnection(clientList[j]
											.getConnection());
								} else {
									SettingsRegistry.killConnection(clientList[j]
											.getConnection());
								}
							}
						}
					}
				}
			}
		}
	}

	// Rethrows a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
