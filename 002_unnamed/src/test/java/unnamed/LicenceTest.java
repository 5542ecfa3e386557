package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

import com.alsara.core.util.Base64Encoder;

public class LicenceTest {

	@Test
	public void registeringASerialWhileUnregisteredIsAnsweredAndLeavesTheServerUnregistered() throws Exception {
		Path home = ServerProcess.freshHome();
		try {
			Path settings = home.resolve("etc/lhserver.xml");
			String xml = new String(Files.readAllBytes(settings), StandardCharsets.UTF_8);
			Files.write(settings, xml.replace("</lhserver>", "<super-admin><admin username=\"root\" password=\"secret\"/></super-admin></lhserver>")
					.getBytes(StandardCharsets.UTF_8));
			Path licence = home.resolve(Base64Encoder.encode(PathConfig.directory)).resolve(Base64Encoder.encode(PathConfig.fileName));
			try (ServerProcess server = ServerProcess.start(home); Socket admin = new Socket("127.0.0.1", ServerProcess.TCP)) {
				ServerProcess.talk(admin, "<AdminInit g=\"default\" v=\"5.4\" k=\"XXXX-XXXX-XXXX-XXXX\" ln=\"en\"/>", "<AdminLogin u=\"root\" p=\"secret\"/>");
				String refused = "<U2F r=\"1\"><l vt=\"-1\" mjv=\"\" mnv=\"\"></l></U2F>\0";
				assertEquals(refused, ServerProcess.talk(admin, "<U2F sn=\"ABCD-EFGH-IJKL-MNOP\"/>"));
				assertFalse(Files.exists(licence));
				// still unregistered: the offer is made again and refused again
				assertEquals(refused, ServerProcess.talk(admin, "<U2F sn=\"1234\"/>"));
			}
		} finally {
			ServerProcess.delete(home);
		}
	}
}
