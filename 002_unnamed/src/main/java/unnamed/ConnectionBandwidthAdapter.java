package unnamed;

import org.red5.server.adapter.ApplicationAdapter;
import org.red5.server.api.IConnection;
import org.red5.server.api.IScope;
import org.red5.server.api.stream.IStreamCapableConnection;
import org.red5.server.api.stream.support.SimpleBandwidthConfigure;

public final class ConnectionBandwidthAdapter extends ApplicationAdapter {
	private IScope scope;
	private String allowedPageUrls = "*";

	public ConnectionBandwidthAdapter(String allowedUrls) {
		super();
		this.allowedPageUrls = allowedUrls.trim();
	}

	public boolean appStart(IScope scope) {
		this.scope = scope;
		return true;
	}

	@Override
	public boolean appConnect(IConnection conn, Object[] params) {
		boolean connected = false;

		if (allowedPageUrls.equals("*")) {
			connected = true;
		} else {
			if (conn.getConnectParams().get("pageUrl") != null) {
				String pageUrl = (String) conn.getConnectParams().get("pageUrl");
				String[] urls = allowedPageUrls.split(",");
				for (int i = 0; i < urls.length; i++) {
					// the page address, past its scheme, must begin with an allowed page
					if (pageUrl.replaceFirst("^\\w+://", "").startsWith(urls[i])) {
						connected = true;
						break;
					}
				}
			} else {
				connected = false;
			}
		}

		if (connected) {
			measureBandwidth(conn);
			if (conn instanceof IStreamCapableConnection) {
				IStreamCapableConnection sConn = (IStreamCapableConnection) conn;
				SimpleBandwidthConfigure streamBWConfig = new SimpleBandwidthConfigure();

				streamBWConfig.setMaxBurst(8388608L);
				streamBWConfig.setBurst(8388608L);
				streamBWConfig.setOverallBandwidth(2097152L);
				sConn.setBandwidthConfigure(streamBWConfig);
			}

			connected = super.appConnect(conn, params);

		}

		if (!connected)
			conn.close();
		return connected;

	}

	@Override
	public void appDisconnect(IConnection conn) {
		conn.getScope();
		super.appDisconnect(conn);
	}

}
