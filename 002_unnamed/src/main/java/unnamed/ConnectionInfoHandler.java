/*
 * Answers a group connection-info request with an "LHIF" message for the group named by "gn". An
 * unregistered group is first started when the version status is 3; otherwise the chat server is
 * initialised. The group is then looked up again. If found, the reply carries a "dpmt" child
 * listing rooms and an "oprt" child listing staff, where status "0" means staffed or online and
 * "2" means not. It also carries the host "hh" and port "hp" to connect to. If lookup still fails,
 * an empty "LHIF" is sent.
 */
package unnamed;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

import org.apache.log4j.Logger;

import com.alsara.jchat.AppConfig;

public final class ConnectionInfoHandler extends AbstractClientMessageHandler {
	private static Logger logger = Logger.getLogger(DisconnectClientHandler.class);

	@Override
	public final void handle(ClientSession remote, Object message0) {
		Message wMessage = (Message) message0;
		String wGn = wMessage.getAttribute("gn").getValue();
		if (!ChatService.isRegistered(wGn)) {
			if (AppConfig.getPathConfig().getVersionInfo().getStatus() == 3) {
				int result = ChatServerBootstrap.startGroup(wGn);
				// A nonzero result is only logged. Processing continues, and the lookup below then
				// decides whether the reply has content.
				if (result != 0) {
					logger.info("Reject the connection -- group name isn't exist -- " + wGn);
				}
			} else {
				ChatServerBootstrap.initChatServer();
			}
		}

		ChatService group = ChatService.lookup(wGn);
		Message response = new Message("LHIF");
		if (group != null) {
			Room[] rooms = group.getRooms();
			Message dpmt0 = new Message("dpmt");
			for (int i = 0; i < rooms.length; i++) {
				Room wRoom = rooms[i];
				Message wDpmt = new Message("d");
				wDpmt.putAttribute("id", String.valueOf(wRoom.getRoomId()));
				wDpmt.putAttribute("n", String.valueOf(wRoom.getName()));
				wDpmt.putAttribute("st", wRoom.hasStaff() ? "0" : "2");
				dpmt0.addChild(wDpmt);
			}
			response.addChild(dpmt0);

			Message wOprt = new Message("oprt");
			ChatStats[] wStats = group.getStaffArray();
			for (int i = 0; i < wStats.length; i++) {
				ChatStats wStat = wStats[i];
				Message wU = new Message("u");
				wU.putAttribute("n", wStat.getName());
				// A staff member counts as online only if the group finds them by name among its
				// online staff.
				ChatClient wOl = group.findOnlineStaff(wStat.getName());
				wU.putAttribute("st", wOl == null ? "2" : "0");
				wOprt.addChild(wU);
			}
			response.addChild(wOprt);
			
			
			//HH ,HP
			if(	AppConfig.primaryHost.equals("*") ||
				AppConfig.primaryHost.equals("127.0.0.1")	){
				response.putAttribute("hh",getLocalAddress());
			}else{
				response.putAttribute("hh",AppConfig.primaryHost);
			}
			response.putAttribute("hp",String.valueOf(AppConfig.primaryServerPort));		
			
		}
		remote.send(response);
	}
	
	private static String getLocalAddress(){

        Enumeration<NetworkInterface> wNis = null;
        try {
            wNis = NetworkInterface.getNetworkInterfaces();
        } catch (SocketException exc) {
            // The SocketException leaves as an unchecked throw. The RuntimeException return type
            // only lets this line use "throw".
            throw ConnectionInfoHandler.<RuntimeException>rethrowUnchecked(exc);
        }

        while( wNis.hasMoreElements() ) {
            NetworkInterface wNif = wNis.nextElement();
            for( Enumeration<InetAddress> wIAs = wNif.getInetAddresses(); wIAs.hasMoreElements(); ) {
                InetAddress wIA = wIAs.nextElement();
                String wIAS = wIA.getHostAddress();
                if( wIAS.indexOf(":") !=  -1 )
                    continue;
                else if(wIAS.equalsIgnoreCase("127.0.0.1"))
                    continue;
                else
                    return wIAS;
            }
        }

        return "127.0.0.1";
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
		// The cast to T is erased at runtime, so the original checked exception propagates
		// unchanged.
		throw (T) thrown;
	}
}
