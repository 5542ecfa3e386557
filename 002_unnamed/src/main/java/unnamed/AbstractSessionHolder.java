package unnamed;

public abstract class AbstractSessionHolder {
	protected ChatGroup session;

	public abstract Message createMessage();
}
