package unnamed;

abstract class SessionHandler2 extends UserDisconnectCommand {
	
	private final ChatGroup session;

	public SessionHandler2(ChatGroup session){
		this.session = session;
	}
	
	public final ChatGroup buildMaps() {
		return this.session;
	}

}
