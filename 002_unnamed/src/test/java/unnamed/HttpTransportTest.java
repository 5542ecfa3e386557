package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class HttpTransportTest {
	static Path home;
	static ServerProcess server;

	@BeforeClass
	public static void start() throws Exception {
		home = ServerProcess.freshHome();
		Path settings = home.resolve("etc/lhserver.xml");
		String xml = new String(Files.readAllBytes(settings), StandardCharsets.UTF_8);
		Files.write(settings, xml.replace("documentRoot=\"../client\"", "documentRoot=\"client\"").getBytes(StandardCharsets.UTF_8));
		Files.createDirectories(home.resolve("client"));
		Files.write(home.resolve("client/page.html"), "<p>hello</p>".getBytes(StandardCharsets.UTF_8));
		server = ServerProcess.start(home);
	}

	@AfterClass
	public static void stop() throws Exception {
		server.close();
		ServerProcess.delete(home);
	}

	/** Sends the request; returns the status, the content type, the body and the Cache-Control header. */
	static String[] request(String method, String path, String body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + ServerProcess.HTTP + path).openConnection();
		c.setRequestMethod(method);
		c.setReadTimeout(5000);
		if (body != null) {
			c.setDoOutput(true);
			c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
		}
		int status = c.getResponseCode();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
			if (in != null) in.transferTo(out);
		}
		return new String[] {String.valueOf(status), c.getContentType(), new String(out.toByteArray(), StandardCharsets.UTF_8), c.getHeaderField("Cache-Control")};
	}

	@Test
	public void aFileUnderTheDocumentRootComesBackWithItsType() throws Exception {
		Files.setLastModifiedTime(home.resolve("client/page.html"), FileTime.fromMillis(System.currentTimeMillis() - 3600000));
		String[] r = request("GET", "/page.html", null);
		assertEquals("200", r[0]);
		assertEquals("text/html", r[1]);
		assertEquals("<p>hello</p>", r[2]);
		// max-age in seconds: the file changed an hour ago
		assertTrue(r[3], r[3].matches("max-age=36\\d\\d"));
	}

	@Test
	public void aMissingFileGives404() throws Exception {
		assertEquals("404", request("GET", "/missing.html", null)[0]);
		assertEquals("404", request("GET", "/../etc/lhserver.xml", null)[0]);
	}

	@Test
	public void aVisitorCommandInTheBodyReachesItsHandlerAndItsReplyComesBack() throws Exception {
		String[] r = request("POST", "/", "<ClientInit g=\"default\" v=\"5.4\" k=\"XXXX-XXXX-XXXX-XXXX\"/>");
		assertEquals("200", r[0]);
		assertTrue(r[2], r[2].startsWith("<ClientInit ") && r[2].contains(" sid=\"") && r[2].endsWith("\0"));
	}

	@Test
	public void aVisitorInitInALanguageWhoseFileIsBrokenIsStillAnswered() throws Exception {
		Files.write(home.resolve("etc/groups/default/lang/client/language_xx.xml"), "<language".getBytes(StandardCharsets.UTF_8));
		String[] r = request("POST", "/", "<ClientInit g=\"default\" v=\"5.4\" k=\"XXXX-XXXX-XXXX-XXXX\" ln=\"xx\"/>");
		assertTrue(r[2], r[2].startsWith("<ClientInit ") && r[2].contains(" sid=\""));
	}
}
