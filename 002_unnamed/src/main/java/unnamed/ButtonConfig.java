/*
 * Mutable holder for a group's chat button and chat window settings, with no logic of its own;
 * every setter stores its value unchecked. SetButtonConfigHandler fills a fresh instance from a
 * client message and passes it to the group database's onRecord. The field initializers below
 * therefore only show through for instances whose setters are not called.
 */
package unnamed;

/**
 * button configuration structure. 
 */
public final class ButtonConfig {
	
	/**
	 * Default button type 1; the handler replaces it with the parsed "bt" attribute.
	 */
	private int buttonType = 1;
	/**
	 * Default image paths for the online and offline states, replaced by the "ond" and "offd"
	 * strings.
	 */
	private String onlineImage = "/img/online.jpg";
	private String offlineImage = "/img/offline.jpg";
	/**
	 * Battery mode and poll delay both default to 0 and are filled from the integer attributes
	 * "bat" and "pdi".
	 */
	private int batteryMode = 0;
	private int pollDelay = 0; 
	private String popupInfo = "";
	/**
	 * Window size code 1 with a default window of 495 by 440; width and height are stored as
	 * given, with no bound enforced.
	 */
	private int chatWindowSize = 1;
	private int chatWindowWidth = 495;
	private int chatWindowHeight = 440;
	/**
	 * Defaults to true, but the handler sets it from "ei", where only the exact string "1" gives
	 * true.
	 */
	private boolean invitationEnabled = true;
	/**
	 * Icon style, position and display index default to 1, 0 and 1 and come from "is", "ipt" and
	 * "idi".
	 */
	private int iconStyle = 1;
	private int iconPosition = 0;
	private int iconDisplayIndex = 1;
	
	public final int getButtonType() {
		return buttonType;
	}
	public final void setButtonType(int type) {
		this.buttonType = type;
	}

	public final String getOnlineImage() {
		return onlineImage;
	}
	public final void setOnlineImage(String image) {
		this.onlineImage = image;
	}

	public final String getOfflineImage() {
		return offlineImage;
	}
	public final void setOfflineImage(String image) {
		this.offlineImage = image;
	}

	public final int getBatteryMode() {
		return batteryMode;
	}
	public final void setBatteryMode(int mode) {
		this.batteryMode = mode;
	}

	public final int getPollDelay() {
		return pollDelay;
	}
	public final void setPollDelay(int delay) {
		this.pollDelay = delay;
	}

	public final String getPopupInfo() {
		return popupInfo;
	}
	public final void setPopupInfo(String info) {
		this.popupInfo = info;
	}

	public final int getChatWindowSize() {
		return chatWindowSize;
	}
	public final void setChatWindowSize(int size) {
		this.chatWindowSize = size;
	}

	public final int getChatWindowWidth() {
		return chatWindowWidth;
	}
	public final void setChatWindowWidth(int width) {
		this.chatWindowWidth = width;
	}

	public final int getChatWindowHeight() {
		return chatWindowHeight;
	}
	public final void setChatWindowHeight(int height) {
		this.chatWindowHeight = height;
	}

	public final boolean isInvitationEnabled() {
		return invitationEnabled;
	}
	public final void setInvitationEnabled(boolean flag) {
		this.invitationEnabled = flag;
	}

	public final int getIconStyle() {
		return iconStyle;
	}
	public final void setIconStyle(int style) {
		this.iconStyle = style;
	}

	public final int getIconPosition() {
		return iconPosition;
	}
	public final void setIconPosition(int position) {
		this.iconPosition = position;
	}

	public final int getIconDisplayIndex() {
		return iconDisplayIndex;
	}
	public final void setIconDisplayIndex(int index) {
		this.iconDisplayIndex = index;
	}
	
}
