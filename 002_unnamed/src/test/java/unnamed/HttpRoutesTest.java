package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The HTTP routes past the visitor's ClientInit: the server API, the transcript page, file transfer, visitor commands. */
public class HttpRoutesTest {
	static Path home;
	static ServerProcess server;
	static final byte[] DATA = {'h', 'i', 0, (byte) 0xff, '\r', '\n', 'x'};

	@BeforeClass
	public static void start() throws Exception {
		home = ServerProcess.freshHome();
		server = ServerProcess.start(home);
	}

	@AfterClass
	public static void stop() throws Exception {
		server.close();
		ServerProcess.delete(home);
	}

	/** Sends the request; returns the status, the content type and the body. */
	static Object[] http(String method, String path, String contentType, byte[] body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + ServerProcess.HTTP + path).openConnection();
		c.setRequestMethod(method);
		c.setReadTimeout(5000);
		if (body != null) {
			c.setDoOutput(true);
			if (contentType != null) c.setRequestProperty("Content-Type", contentType);
			c.getOutputStream().write(body);
		}
		int status = c.getResponseCode();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
			if (in != null) in.transferTo(out);
		}
		return new Object[] {status, c.getContentType(), out.toByteArray()};
	}

	static String post(String xml) throws Exception {
		Object[] r = http("POST", "/", null, xml.getBytes(StandardCharsets.UTF_8));
		assertEquals(200, r[0]);
		return new String((byte[]) r[2], StandardCharsets.UTF_8);
	}

	/** A visitor of the default group, logged in under name; returns its sid. */
	static String visitor(String name) throws Exception {
		String init = post("<ClientInit g=\"default\" v=\"5.4\" k=\"XXXX-XXXX-XXXX-XXXX\"/>");
		String sid = init.replaceAll("(?s).* sid=\"([^\"]*)\".*", "$1");
		String login = post("<ClientLogin sid=\"" + sid + "\" u=\"" + name + "\"/>");
		assertTrue(login, login.startsWith("<ClientLogin ") && login.contains("userid=\"" + name + "\"") && login.contains("result=\"0\""));
		return sid;
	}

	static Object[] upload(String query, byte[] content) throws Exception {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write(("--XyZ\r\nContent-Disposition: form-data; name=\"Filedata\"; filename=\"up.bin\"\r\n"
				+ "Content-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
		body.write(content);
		body.write("\r\n--XyZ--\r\n".getBytes(StandardCharsets.ISO_8859_1));
		return http("POST", "/filetransfer.upload?" + query, "multipart/form-data; boundary=XyZ", body.toByteArray());
	}

	static Path stored(String name) {
		return home.resolve("filetransfer/default/" + name);
	}

	@Test
	public void aVisitorLogsInAndAnUnknownSessionGetsAnEmptyAnswer() throws Exception {
		visitor("Ann");
		assertEquals("", post("<ClientLogin sid=\"no-such-sid\" u=\"Bob\"/>"));
	}

	@Test
	public void pingAndTalkWithoutStaffAreAnsweredAtOnce() throws Exception {
		String sid = visitor("Cid");
		assertEquals("", post("<Ping sid=\"" + sid + "\"/>"));
		assertEquals("", post("<ClientTalk sid=\"" + sid + "\" msg=\"anyone%20there\"/>"));
		assertEquals("", post("<Ping sid=\"no-such-sid\"/>"));
	}

	@Test
	public void theTranscriptPageShowsTheVisitorsChat() throws Exception {
		String sid = visitor("Dora");
		Object[] r = http("GET", "/TranscriptPage?sid=" + sid, null, null);
		assertEquals(200, r[0]);
		assertEquals("text/html; charset=UTF-8", r[1]);
		assertTrue(new String((byte[]) r[2], StandardCharsets.UTF_8).contains("Visitor: Dora ("));
		assertEquals(404, http("GET", "/TranscriptPage?sid=no-such-sid", null, null)[0]);
	}

	@Test
	public void anUploadIsStoredByteForByteInItsGroupFolder() throws Exception {
		assertEquals(200, upload("g=default&fn=up1.bin", DATA)[0]);
		assertArrayEquals(DATA, Files.readAllBytes(stored("up1.bin")));
	}

	@Test
	public void aDownloadSendsTheStoredFileOrAJpegPreview() throws Exception {
		Files.createDirectories(stored("."));
		Files.write(stored("down.bin"), DATA);
		Object[] r = http("GET", "/filetransfer.download?g=default&fn=down.bin", null, null);
		assertEquals(200, r[0]);
		assertEquals("application/octet-stream", r[1]);
		assertArrayEquals(DATA, (byte[]) r[2]);
		java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(400, 100, java.awt.image.BufferedImage.TYPE_INT_RGB);
		javax.imageio.ImageIO.write(image, "png", stored("pic.png").toFile());
		r = http("GET", "/filetransfer.download?g=default&fn=pic.png&pv=1", null, null);
		assertEquals("image/jpeg", r[1]);
		assertEquals(190, javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream((byte[]) r[2])).getWidth());
		assertEquals(404, http("GET", "/filetransfer.download?g=default&fn=missing.bin", null, null)[0]);
	}

	@Test
	public void fileTransferRefusesWhatItsRulesForbid() throws Exception {
		// over maxUPLoadSize (200 KB), out of the group folder, an unknown group
		assertEquals(200, upload("g=default&fn=big.bin", new byte[201 * 1024])[0]);
		assertEquals(200, upload("g=default&fn=..%2Fout.bin", DATA)[0]);
		assertEquals(200, upload("g=nogroup&fn=x.bin", DATA)[0]);
		assertFalse(Files.exists(stored("big.bin")) || Files.exists(home.resolve("filetransfer/out.bin"))
				|| Files.exists(home.resolve("filetransfer/nogroup/x.bin")));
		Object[] r = http("GET", "/filetransfer.download?g=default&fn=..%2F..%2Fetc%2Flhserver.xml", null, null);
		assertEquals(0, ((byte[]) r[2]).length);
	}

	@Test
	public void stopGroupIsRefusedInTheUnregisteredEditionAndTheGroupRunsOn() throws Exception {
		// the server API needs the hosted edition (status 3): unregistered, no password opens it
		Object[] r = http("GET", "/StopGroup?group=default&password=mypwd", null, null);
		assertEquals(200, r[0]);
		assertEquals(0, ((byte[]) r[2]).length);
		assertTrue(server.output(), Files.readString(home.resolve("logs/error.log")).contains("is not pro version"));
		assertEquals(200, upload("g=default&fn=after-stop.bin", DATA)[0]);
		assertTrue(Files.exists(stored("after-stop.bin")));
	}
}
