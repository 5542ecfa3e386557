package unnamed;

abstract class SessionHandler2 extends UserDisconnectCommand {
	
	private final ChatService group;

	public SessionHandler2(ChatService group){
		this.group = group;
	}
	
	public final ChatService getGroup() {
		return this.group;
	}

	/**
	 * Adds to target every attribute and child of defaults that it lacks, at every depth; true
	 * when target gained anything.
	 */
	protected static boolean mergeTemplate(Message defaults, Message target) {
		boolean changed = false;
		for (NameValuePair a : defaults.getAttributes()) {
			if (target.getAttribute(a.getName()) == null) {
				target.putAttribute(a.getName(), a.getValue());
				changed = true;
			}
		}
		for (Message child : defaults.getChildren()) {
			Message own = target.getChild(child.getName());
			if (own == null) {
				target.addChild(child.clone());
				changed = true;
			} else if (mergeTemplate(child, own)) {
				changed = true;
			}
		}
		return changed;
	}

}
