/*
 * Rechecks the server's license once a day while its status and check interval stay positive,
 * storing any changed LicenseInfo. Any negative result runs a ZipDocumentBuilder and sets a
 * negative status, which ends the loop at its next test.
 */
package unnamed;

import com.alsara.jchat.AppConfig;

final class ReconnectThread extends Thread {
	
	private AuthSession server;
	
	ReconnectThread(AuthSession server) {
		this.server = server;		
	}
	
	@Override
	public final void run() {

		while (!Thread.currentThread().isInterrupted()
				&& (server.getVersionInfo().getStatus() > 0)
				&& (server.getVersionInfo().getCheckInterval() > 0L)) {
			try {
				// A fixed 24-hour wait; the check interval only has to be positive and does not
				// set the period.
				Thread.sleep(86400000L);
				int retCode = 0;
				LicenseInfo license;
				try {
					if (!(license = server
							.checkLicense(server.getVersionInfo()))
							.equals(server.getVersionInfo())) {
						server.setVersionInfo(license);
					}
					retCode = server.getVersionInfo().getStatus();
				} catch (Exception e) {
					if (e instanceof ChatException) {
						retCode = -4;
					} else if (e instanceof HandshakeException) {
						retCode = -3;
					} else if (e instanceof ServiceException) {
						retCode = -2;
					} else {
						retCode = -1;
					}
				}

				// A negative status returned by a successful check lands here too. Codes -2 and -1
				// both take the default branch, which resets the path config and stores -1.
				if (retCode < 0) {
					(new ZipDocumentBuilder()).execute();

					switch (retCode) {
					case -4:
						server.getVersionInfo().setStatus(-4);
						break;
					case -3:
						server.getVersionInfo().setStatus(-3);
						break;
					default:
                        AppConfig.getPathConfig().reset();
						server.getVersionInfo().setStatus(-1);
					}
				}
			} catch (Exception e) {
				if (e instanceof InterruptedException) {
					Thread.currentThread().interrupt();
				}
			}
		}
	}

}
