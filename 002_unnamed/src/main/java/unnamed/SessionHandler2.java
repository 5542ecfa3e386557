package unnamed;

abstract class SessionHandler2 extends UserDisconnectCommand {
	
	private final ChatService session;

	public SessionHandler2(ChatService session){
		this.session = session;
	}
	
	public final ChatService buildMaps() {
		return this.session;
	}

}
