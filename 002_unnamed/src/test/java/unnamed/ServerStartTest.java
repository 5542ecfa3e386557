package unnamed;

import static org.junit.Assert.assertTrue;

import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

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
}
