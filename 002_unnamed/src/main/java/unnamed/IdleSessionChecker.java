package unnamed;

import com.alsara.jchat.AppConfig;

public final class IdleSessionChecker {

	private ClientSession session;

	private long createdTime;

	public IdleSessionChecker(ClientSession connection) {
		this.session = connection;
		createdTime = System.currentTimeMillis();
	}

	/**
	 * closes the session once it has been open for idleTimeout seconds
	 * 
	 * @param currentTime
	 */
	public final void checkTimeout(long currentTime) {
		// A session that is already disconnected is only removed from the active set.
		if (!session.isConnected()) {

			ConnectionLimiter.activeConnections.remove(session);
			return;
		}
		// The timeout runs from creation, not from last activity. idleTimeout is in seconds, so
		// 300 means 300000 ms.
		if ((currentTime - createdTime) >= (AppConfig.userConnectionTimeout * 1000)) {

			ConnectionLimiter.activeConnections.remove(session);
			session.close2(0);
		}
	}
}
