/*
 * A Red5 application for a shared whiteboard. appConnect admits a connection only when its page
 * URL matches an allowed prefix, or when the list is "*". It then measures and caps the bandwidth
 * and defers to the adapter, closing any connection that is refused. newShape takes the next id
 * from the shared object's lastId counter and stores the shape under "s" plus that id, all inside
 * one update.
 */
package unnamed;

import java.util.HashMap;

import org.red5.server.adapter.ApplicationAdapter;
import org.red5.server.api.IConnection;
import org.red5.server.api.Red5;
import org.red5.server.api.so.ISharedObject;
import org.red5.server.api.stream.IStreamCapableConnection;
import org.red5.server.api.stream.support.SimpleBandwidthConfigure;

/**
 * 聊天白板
 */
public final class WhiteboardApplication extends ApplicationAdapter {
	private String name = ""; // whiteboard name
	/**
	 * A comma-separated list of page prefixes, where "*" allows every page. The constructor trims
	 * the whole string, but not the individual entries.
	 */
	private String allowedPages = "*"; // allowed embedding page URLs

	public WhiteboardApplication(String allowedPages) {
		this.allowedPages = allowedPages.trim();		
	}

	@Override
	public final boolean appConnect(IConnection conn, Object[] params) {		
		// check page url
		boolean ok = false;
		if (allowedPages.equals("*")) {
			ok = true;
		} else if (conn.getConnectParams().get("pageUrl") != null) {
			String pageUrl = (String) conn.getConnectParams().get("pageUrl");
			String[] pages = allowedPages.split(",");

			for (int i = 0; i < pages.length; i++) {
				// the page address, past its scheme, must begin with an allowed page
				if (pageUrl.replaceFirst("^\\w+://", "").startsWith(pages[i])) {
					ok = true;
					break;
				}
			}
		} else {
			// Without a pageUrl parameter, and with a list other than "*", the connection is
			// refused.
			ok = false;
		}

		if (ok) {
			// measure bandwidth
			measureBandwidth(conn);

			// configure bandwidth
			if (conn instanceof IStreamCapableConnection) {
				IStreamCapableConnection streamConn = (IStreamCapableConnection) conn;
				SimpleBandwidthConfigure bwConfig = new SimpleBandwidthConfigure();
				// Burst and max burst are 8*1024*1024 = 8388608 and the overall bandwidth is
				// 2*1024*1024 = 2097152, in Red5's bandwidth units.
				bwConfig.setMaxBurst(8 * 1024 * 1024);
				bwConfig.setBurst(8 * 1024 * 1024);
				bwConfig.setOverallBandwidth(2 * 1024 * 1024);
				streamConn.setBandwidthConfigure(bwConfig);
			}

			// The adapter can still refuse the connection, and its answer decides the result and
			// whether the connection is closed.
			ok = super.appConnect(conn, params);
		}

		if (!ok) {
			conn.close();
		}

		return ok;
	}	
	
	public final void connect(Object obj)
	{
		// do nothing		
	}

	public final void close(Object obj)
	{
		// do nothing
	}	
	
	public final void newShape(HashMap props) {
        IConnection conn = Red5.getConnectionLocal();
        ISharedObject so = getSharedObject(conn.getScope(), getSharedObjectName());

        // If no shared object exists for the connection's scope, the shape is not stored.
        if (so != null) {
        	so.beginUpdate();

        	// With no lastId yet the first shape gets id 1, clip "s1_mc" and depth "1"; the
        	// counter and the shape are written in the same update.
        	int lastId = 0;
	        if (so.getAttribute("lastId") != null) {
	        	lastId = (Integer) so.getAttribute("lastId");
	        }
	        int newId = lastId + 1;
			
			props.put("clip", "s" + newId + "_mc");
			props.put("depth", newId + "");

	        so.setAttribute("lastId", newId);
	        so.setAttribute("s" + newId, props);
           
			so.endUpdate();
        }
    }
	
	public final String getSharedObjectName()
	{
		// For example, the name "lobby" gives "FCWhiteBoard.lobby.whiteboard".
		return "FCWhiteBoard." + name + ".whiteboard";
	}
	
	public final void setName(String rn)
	{
		this.name = rn;
	}	
}
