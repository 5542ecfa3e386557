package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.red5.server.Scope;
import org.red5.server.api.IConnection;
import org.red5.server.api.so.ISharedObject;

import com.alsara.core.flashmedia.transport.FlashMediaTransport;

public class ServerStartTest {

	@Test
	public void startsUnlicensedCreatesTheDatabaseAndFindsItAgain() throws Exception {
		Path home = ServerProcess.freshHome();
		try {
			try (ServerProcess server = ServerProcess.start(home); Socket client = new Socket("127.0.0.1", ServerProcess.TCP)) {
				assertTrue(Files.isDirectory(home.resolve("database/livehelp")));
				Thread.sleep(1000);
				// still connected: the connection answers after a while
				assertTrue(ServerProcess.talk(client, "<policy-file-request/>").contains("cross-domain-policy"));
			}
			try (ServerProcess again = ServerProcess.start(home)) {
				assertTrue(again.output().contains("Starting the chat tcp server"));
			}
		} finally {
			ServerProcess.delete(home);
		}
	}

	@Test
	public void brokenSettingsEndTheStartWithTheCodesMessage() throws Exception {
		Path home = ServerProcess.freshHome();
		try {
			Files.write(home.resolve("etc/lhserver.xml"), "<Connection>".getBytes(StandardCharsets.UTF_8));
			try (ServerProcess server = ServerProcess.start(home)) {
				throw new AssertionError("started with a broken etc/lhserver.xml");
			} catch (IllegalStateException expected) {
				assertTrue(expected.getMessage().contains("(exit 1)"));
				assertTrue(expected.getMessage().contains("Load Server Configure File"));
			}
		} finally {
			ServerProcess.delete(home);
		}
	}

	@Test
	public void aGroupDatabaseThatCannotBeSetUpEndsTheServerWithAMessage() throws Exception {
		Path home = ServerProcess.freshHome();
		try {
			String group = new String(ServerStartTest.class.getResourceAsStream("/com/alsara/jchat/metadata/server.xml").readAllBytes(), StandardCharsets.UTF_8);
			Files.write(home.resolve("etc/groups/default/server.xml"), group.replace("<integrated-other-database>None<", "<integrated-other-database>odbc<").getBytes(StandardCharsets.UTF_8));
			try (ServerProcess server = ServerProcess.start(home)) {
				// the group starts with its first client; no ODBC driver is here
				ServerProcess.talk("<StaffInit g=\"default\" v=\"5.4\" k=\"XXXX-XXXX-XXXX-XXXX\"/>");
				assertTrue(server.process.waitFor(20, TimeUnit.SECONDS));
				assertTrue(server.output(), server.output().contains("init group default failed"));
			}
		} finally {
			ServerProcess.delete(home);
		}
	}

	@Test
	public void aLicenceFileWithNoValidContentIsRefused() throws Exception {
		Path home = ServerProcess.freshHome();
		try {
			Path licence = home.resolve(com.alsara.core.util.Base64Encoder.encode(PathConfig.directory))
					.resolve(com.alsara.core.util.Base64Encoder.encode(PathConfig.fileName));
			Files.createDirectories(licence.getParent());
			Files.write(licence, "not a licence".getBytes(StandardCharsets.UTF_8));
			try (ServerProcess server = ServerProcess.start(home)) {
				throw new AssertionError("started with an invalid licence file");
			} catch (IllegalStateException expected) {
				assertTrue(expected.getMessage().contains("(exit 1)"));
			}
		} finally {
			ServerProcess.delete(home);
		}
	}

	@Test
	public void theFlashMediaTransportStartsAnnouncesItselfOnceAndEndsWithTheServer() throws Exception {
		Path home = ServerProcess.freshHome();
		try {
			Path settings = home.resolve("etc/lhserver.xml"), log = home.resolve("logs/access.log");
			Files.write(settings, new String(Files.readAllBytes(settings), StandardCharsets.UTF_8)
					.replace("port=\"1935\" enable=\"Off\"", "port=\"" + ServerProcess.freePort() + "\" enable=\"On\"").getBytes(StandardCharsets.UTF_8));
			ProcessHandle transport;
			try (ServerProcess server = ServerProcess.start(home)) {
				String started = "The flash media server started [/127.0.0.1]";
				for (int i = 0; i < 150 && !(Files.exists(log) && new String(Files.readAllBytes(log), StandardCharsets.UTF_8).contains(started)); i++) Thread.sleep(200);
				transport = server.process.children().filter(p -> p.info().commandLine().orElse("").contains("FlashMediaTransport")).findFirst().get();
				Thread.sleep(2000);
				String logged = new String(Files.readAllBytes(log), StandardCharsets.UTF_8);
				assertTrue(logged, logged.contains(started) && logged.indexOf(started) == logged.lastIndexOf(started));
				assertTrue(transport.isAlive());
			}
			transport.onExit().get(20, TimeUnit.SECONDS);
		} finally {
			ServerProcess.delete(home);
		}
	}

	@Test
	public void onlyTheAllowedPageConnectsToTheMediaApplication() throws Exception {
		Scope scope = FlashMediaTransport.startApplication("livehelp", "example.com/chat");
		assertTrue(scope.connect(Collections.<String, Object>singletonMap("pageUrl", "http://example.com/chat/room1.html")) != null);
		assertEquals(null, scope.connect(Collections.<String, Object>singletonMap("pageUrl", "http://other.org/?from=example.com/chat")));
	}

	@Test
	public void whiteboardShapesAreNumberedPerRoomThroughTheResolver() throws Exception {
		Scope scope = FlashMediaTransport.startApplication("livehelp", "*");
		IConnection conn = scope.connect(new HashMap<String, Object>());
		scope.invoke(conn, "whiteboard.room1", "newShape", new HashMap<String, Object>());
		scope.invoke(conn, "whiteboard.room2", "newShape", new HashMap<String, Object>());
		scope.invoke(conn, "whiteboard.room1", "newShape", new HashMap<String, Object>());
		ISharedObject room1 = scope.getSharedObject("FCWhiteBoard.room1.whiteboard");
		assertEquals(2, room1.getAttribute("lastId"));
		Map<?, ?> s2 = (Map<?, ?>) room1.getAttribute("s2");
		assertEquals("s2_mc 2", s2.get("clip") + " " + s2.get("depth"));
		assertEquals(1, scope.getSharedObject("FCWhiteBoard.room2.whiteboard").getAttribute("lastId"));
	}
}
