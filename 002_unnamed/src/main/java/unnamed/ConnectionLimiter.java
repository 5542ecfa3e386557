/*
 * Decides whether a newly connected session may be kept, using two limits from AppConfig: a per-IP
 * cap counted over the remote addresses of all ChatClients, and an overall cap compared with
 * ChatClient.getClientCount(). A disconnected session is refused at once. Otherwise both checks
 * run, each logs its own rejection through EventDispatcher unless logMode is 3, and the session is
 * refused if either limit is reached.
 */
package unnamed;

import com.alsara.core.util.EventDispatcher;
import com.alsara.core.util.LogEvent;
import com.alsara.core.util.LoggerAdapter;
import com.alsara.jchat.AppConfig;

import java.net.InetAddress;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

public class ConnectionLimiter {
	private static final Logger logger = Logger.getLogger(ConnectionLimiter.class);
	public static ConcurrentHashMap activeConnections = new ConcurrentHashMap();

	public static boolean isConnectionAllowed(ClientSession client) {
		if (!client.isConnected()) return false;
		else {
			boolean allowed = true;
			// 获取客户端 IP 地址
			InetAddress address = client.getRemoteAddress();
			// Any exception in the per-IP check is caught and ignored, so allowed keeps its value
			// and the overall cap is still checked.
			try {
				boolean limitReached;
				
				// A maxConnectionsPerIp of zero or less turns the per-IP check off.
				if (AppConfig.maxConnectionsPerIp > 0) {
					limitReached = false;
					int connectFromSameIP = 0;
					for (ChatClient other : ChatClient.getAllClients()) {
						InetAddress otherAddress;
						if (!(otherAddress = other.getConnection().getRemoteAddress()).equals(address))continue;
						
						// With a cap of 2, the loop stops at the second client whose address
						// equals this one.
						if (++connectFromSameIP >= AppConfig.maxConnectionsPerIp) {
							limitReached = true;
							break;
						}
					}
				} else limitReached = false;

				if (limitReached) {
					if (AppConfig.logMode != 3) {
						EventDispatcher.getInstance().dispatch(new LogEvent(new LoggerAdapter(logger),
								new StringBuilder("Reject the connection -- reach the max connections from one ip -- ")
								.append(AppConfig.maxConnectionsPerIp).append(" -- ").append(address).toString(), 3));
					}

					allowed = false;
				}
			} catch (Exception e) {
			}
			int clientNum = ChatClient.getClientCount();
			// Runs even when the per-IP check already refused, so both rejections can be logged
			// for one session.
			if (clientNum >= AppConfig.maxConnection) {
				if (AppConfig.logMode != 3) {
					EventDispatcher.getInstance().dispatch(new LogEvent(new LoggerAdapter(logger),
							new StringBuilder("Reject the connection -- reach the max connections -- ")
							.append(AppConfig.maxConnection).append(" -- ").append(address.getHostAddress()).toString(), 3));
				}

				allowed = false;
			}

			return allowed;
		}
	}
}
