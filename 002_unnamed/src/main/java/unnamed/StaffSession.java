package unnamed;

import java.util.Vector;

import com.alsara.jchat.AppConfig;

public final class StaffSession {
	private int type;
	

	private String account;
	private String password;
	
	private ClientSession connection;
	private Vector rooms;

	private boolean busy;

	public StaffSession() {
		this("0", 0, "", "", "", 0, false);
	}

	public StaffSession(String host, int type, String account, String password,
			String virtualAddress, int state, boolean lazy) {

		rooms = new Vector();
		
		this.type = 0;
		this.account = account;
		this.password = password;
	}

	public String getAccount() {
		return account;
	}

	public String getPassword() {
		return password;
	}

	public int getType() {
		return this.type;
	}

	public ClientSession getConnection() {
		return connection;
	}

	public void setConnection(ClientSession c) {
		this.connection = c;
	}

	public void addRoom(TranscriptBucket r) {
		rooms.add(r);
	}

	public void clearRooms() {
		rooms.clear();
	}

	public TranscriptBucket findRoom(String rid) {
		TranscriptBucket result = null;
		TranscriptBucket[] rl = this.getRooms();
		TranscriptBucket r = null;
		for (int i = 0; i < rl.length; i++) {
			r = rl[i];
			if (r.getName().equalsIgnoreCase(rid)) {
				result = r;
				break;
			}
		}
		return result;
	}

	public TranscriptBucket[] getRooms() {
		return (TranscriptBucket[]) rooms.toArray(new TranscriptBucket[0]);
	}

	public boolean send(Message msg) {
		boolean result = false;
		if (connection != null) {
			if (connection.isConnected()) {
				connection.send(msg);
				result = true;
			}
		}
		return result;
	}

	public void markBusy() {
		this.busy = true;
	}

	public boolean sendLogin() {
		boolean result = false;
		int defaultType = 2;
		Message login = new Message("BL");
		login.putAttribute("t", String.valueOf(this.type));
		login.putAttribute("a", account);
		login.putAttribute("p", password);
		login.addChild(LanguageManager.getInstance().getLanguage(defaultType,
				AppConfig.getLanguage()).clone());
		result = send(login);
		return result;
	}

	public boolean sendLogout() {
		boolean result = false;
		Message loginMsg = new Message("BLO");
		loginMsg.putAttribute("t", String.valueOf(this.type));
		loginMsg.putAttribute("a", account);
		result = send(loginMsg);
		return result;
	}

	public Message buildMessage(TranscriptBucket r) {
		Message ms = new Message("MT");
		ms.putAttribute("msgr", r.getName());
		ms.putAttribute("t", "0");
		ms.putAttribute("a", account);

		return ms;
	}

	public Message buildAuthRequest() {
		Message authMsg = new Message("BA");
		authMsg.putAttribute("ac", account);
		authMsg.putAttribute("pwd", password);
		authMsg.putAttribute("en", AppConfig.getPathConfig().getVersionInfo().isEncryptEnabled() ? "1" : "0");
		authMsg.putAttribute("lang", AppConfig.language);
		authMsg.putAttribute("st", busy ? "1" : "0");
		return authMsg;
	}

	public void markIdle() {
		this.busy = false;
	}
}
