package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class TcpTransportTest {
	static final String STAFF_INIT = "<StaffInit g=\"default\" v=\"5.4\" k=\"XXXX-XXXX-XXXX-XXXX\" ln=\"en\"/>";
	static Path home;
	static ServerProcess server;

	@BeforeClass
	public static void start() throws Exception {
		home = ServerProcess.freshHome();
		Path settings = home.resolve("etc/lhserver.xml");
		String xml = new String(Files.readAllBytes(settings), StandardCharsets.UTF_8);
		Files.write(settings, xml.replace("port=\"" + ServerProcess.SECONDARY + "\" enable=\"Off\"", "port=\"" + ServerProcess.SECONDARY + "\" enable=\"On\"")
				.replace("<allow-access-from domain=\"*\" />", "<allow-access-from domain=\"example.com\" />").getBytes(StandardCharsets.UTF_8));
		server = ServerProcess.start(home);
	}

	@AfterClass
	public static void stop() throws Exception {
		server.close();
		ServerProcess.delete(home);
	}

	@Test
	public void policyRequestGetsThePolicyOfTheConfiguredDomainEndedByAZeroByteAndTheConnectionCloses() throws Exception {
		try (Socket socket = new Socket("127.0.0.1", ServerProcess.TCP)) {
			String reply = ServerProcess.talk(socket, "<policy-file-request/>");
			assertEquals("<cross-domain-policy><allow-access-from domain=\"example.com\" to-ports=\"" + ServerProcess.TCP + "," + ServerProcess.SECONDARY + "\"></allow-access-from></cross-domain-policy>\0", reply);
			assertEquals(-1, socket.getInputStream().read());
		}
	}

	@Test
	public void staffInitReachesItsHandlerAndIsAnswered() throws Exception {
		String reply = ServerProcess.talk(STAFF_INIT);
		assertTrue(reply, reply.startsWith("<StaffInit ") && reply.contains(" hpt=\"" + ServerProcess.TCP + "\"") && reply.endsWith("\0"));
	}

	@Test
	public void initRulesRejectWithTheirSetting() throws Exception {
		assertEquals("<d m=\"6\"></d>\0", ServerProcess.talk("<StaffInit g=\"default\" v=\"1.0\" k=\"XXXX-XXXX-XXXX-XXXX\"/>"));
		assertEquals("<d m=\"7\"></d>\0", ServerProcess.talk("<StaffInit g=\"default\" v=\"5.4\" k=\"wrong\"/>"));
		assertEquals("<d m=\"2\"></d>\0", ServerProcess.talk("<StaffInit v=\"5.4\"/>"));
	}

	@Test
	public void anUnknownCommandReachesTheErrorHandler() throws Exception {
		assertEquals("", ServerProcess.talk("<NoSuchCommand a=\"1\"/>"));
		Thread.sleep(500);
		String log = new String(Files.readAllBytes(home.resolve("logs/error.log")), StandardCharsets.UTF_8);
		assertTrue(log.contains("No handler for message") && log.contains("NoSuchCommand"));
	}

	@Test
	public void theSecondaryServerWorksTheSame() throws Exception {
		try (Socket socket = new Socket("127.0.0.1", ServerProcess.SECONDARY)) {
			assertTrue(ServerProcess.talk(socket, STAFF_INIT).startsWith("<StaffInit "));
		}
	}
}
