/*
 * Saves a group's button and chat window settings sent by a staff user. After the staff and
 * reserved-name checks, it reads thirteen attributes: nine parsed as ints, three kept as strings
 * and one turned into a flag. It copies them into a new ButtonConfig and hands that, with the
 * group id, to the group database's onRecord. No reply is sent.
 */
package unnamed;

import org.apache.log4j.Logger;

import com.alsara.jchat.AppConfig;

public class SetButtonConfigHandler extends AbstractClientMessageHandler{

	static Logger log = Logger.getLogger(SetButtonConfigHandler.class);

	@Override
	public final void handle(ClientSession s, Object o) {
		Message message = (Message)o;
		ChatClient user = findUser(s, o);
		if (user == null) {
			return;
		}
		if (!user.isStaff()) {
			return;
		}
		if (AppConfig.getPathConfig() instanceof PolicyRequestHandler) {
			if (!AppConfig.isReservedName(user.getUserId())) {
				return;
			}
		}
		ChatService group = user.getGroupRef();
		int groupId = group.getGroupId();

		// Every attribute is required. A missing one fails at getValue, and a non-numeric value
		// throws NumberFormatException, both before onRecord runs, so a bad request stores
		// nothing.
		int buttonType = Integer.parseInt(message.getAttribute("bt").getValue());
		String onlineImage = message.getAttribute("ond").getValue();
		String offlineImage = message.getAttribute("offd").getValue();
		int batteryMode = Integer.parseInt(message.getAttribute("bat").getValue());
		int pollDelay = Integer.parseInt(message.getAttribute("pdi").getValue());
		String popupInfo = message.getAttribute("poi").getValue();
		int chatWindowSize = Integer.parseInt(message.getAttribute("cws").getValue());
		int chatWindowWidth = Integer.parseInt(message.getAttribute("cww").getValue());
		int chatWindowHeight = Integer.parseInt(message.getAttribute("cwh").getValue());
		String invitationEnabledStr = message.getAttribute("ei").getValue();
		// Only the exact string "1" enables invitations, so "true" or " 1" disable them.
		boolean invitationEnabled = invitationEnabledStr.equals("1");
		int iconStyle = Integer.parseInt(message.getAttribute("is").getValue());
		int iconPosition = Integer.parseInt(message.getAttribute("ipt").getValue());
		int iconDisplayIndex = Integer.parseInt(message.getAttribute("idi").getValue());

		// Every field of the new instance is set, so none of ButtonConfig's defaults reach the
		// database.
		ButtonConfig buttonConfig = new ButtonConfig();
		buttonConfig.setButtonType(buttonType);
		buttonConfig.setOnlineImage(onlineImage);
		buttonConfig.setOfflineImage(offlineImage);
		buttonConfig.setBatteryMode(batteryMode);
		buttonConfig.setPollDelay(pollDelay);
		buttonConfig.setPopupInfo(popupInfo);
		buttonConfig.setChatWindowSize(chatWindowSize);
		buttonConfig.setChatWindowWidth(chatWindowWidth);
		buttonConfig.setChatWindowHeight(chatWindowHeight);
		buttonConfig.setInvitationEnabled(invitationEnabled);
		buttonConfig.setIconStyle(iconStyle);
		buttonConfig.setIconPosition(iconPosition);
		buttonConfig.setIconDisplayIndex(iconDisplayIndex);

		group.getDatabase().onRecord(groupId, buttonConfig);

	}
}
