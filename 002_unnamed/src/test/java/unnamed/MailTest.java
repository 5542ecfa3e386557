package unnamed;

import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Mail through the SMTP server of etc/lhserver.xml (Mail-smtp-server): a tiny SMTP receiver stands for it. */
public class MailTest {
	static final StringBuffer received = new StringBuffer();
	static ServerSocket smtp;
	static Path home;
	static ServerProcess server;

	@BeforeClass
	public static void start() throws Exception {
		smtp = new ServerSocket(0);
		Thread receiver = new Thread(MailTest::receive);
		receiver.setDaemon(true);
		receiver.start();
		home = ServerProcess.freshHome();
		Path settings = home.resolve("etc/lhserver.xml");
		String xml = new String(Files.readAllBytes(settings), StandardCharsets.UTF_8)
				.replace("<port>25</port>", "<port>" + smtp.getLocalPort() + "</port>")
				.replace("</lhserver>", "<super-admin><admin username=\"root\" password=\"secret\"/></super-admin></lhserver>");
		Files.write(settings, xml.getBytes(StandardCharsets.UTF_8));
		server = ServerProcess.start(home);
	}

	@AfterClass
	public static void stop() throws Exception {
		server.close();
		ServerProcess.delete(home);
		smtp.close();
	}

	/** Speaks just enough SMTP: every command is accepted, DATA is read up to the lone dot. */
	static void receive() {
		try {
			while (true) {
				try (Socket c = smtp.accept()) {
					BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8));
					Writer out = new OutputStreamWriter(c.getOutputStream(), StandardCharsets.UTF_8);
					out.write("220 test\r\n");
					out.flush();
					boolean data = false;
					for (String line; (line = in.readLine()) != null;) {
						received.append(line).append('\n');
						if (data && !line.equals(".")) continue;
						out.write(data ? "250 queued\r\n" : line.startsWith("DATA") ? "354 go on\r\n" : line.startsWith("QUIT") ? "221 bye\r\n" : "250 ok\r\n");
						out.flush();
						data = line.startsWith("DATA");
					}
				}
			}
		} catch (IOException closed) {
			// the test is over
		}
	}

	static String value(String reply, String name) {
		return reply.replaceAll("(?s).*? " + name + "=\"([^\"]*)\".*", "$1");
	}

	@Test
	public void aLowRatingAndTheEndOfAChatMailTheTranscript() throws Exception {
		String init = " g=\"default\" v=\"5.4\" k=\"XXXX-XXXX-XXXX-XXXX\" ln=\"en\"/>";
		try (Socket admin = new Socket("127.0.0.1", ServerProcess.TCP); Socket staff = new Socket("127.0.0.1", ServerProcess.TCP);
				Socket visitor = new Socket("127.0.0.1", ServerProcess.TCP)) {
			ServerProcess.talk(admin, "<AdminInit" + init, "<AdminLogin u=\"root\" p=\"secret\"/>");
			String room = value(ServerProcess.talk(admin, "<ManagerDepartment a=\"1\" r=\"Sales\"/>"), "id");
			String setting = ServerProcess.talk(admin, "<aa u=\"op1\" p=\"pw\" s=\"false\"><d id=\"" + room + "\"/></aa>",
					"<GroupSetting><admin-email log-email=\"log@example.com\">admin@example.com</admin-email>"
					+ "<enable-guest-login>On</enable-guest-login><integrated-other-database>None</integrated-other-database><auth-url/>"
					+ "<kick-ban-timeout>15</kick-ban-timeout><live-status-file/><encrypt-message enable=\"Off\"/><record-per-page>25</record-per-page>"
					+ "<Modules><flashcom-audio-video audio=\"Off\" video=\"Off\" targetURI=\"\"/></Modules><rank enable=\"On\"/><dc enable=\"Off\"/>"
					+ "<msn-monitor/><max-message-length>512</max-message-length><skype-account/><advertisement display=\"1\"/>"
					+ "<forget-password-url/><default-guest-login>Off</default-guest-login><Rate e=\"1\" email=\"boss@example.com\" score=\"3\"/></GroupSetting>");
			assertTrue(setting, setting.contains("<GroupSetting r=\"0\">"));
			ServerProcess.talk(staff, "<StaffInit" + init, "<StaffLogin u=\"op1\" p=\"pw\"/>");
			String sid = value(ServerProcess.talk(visitor, "<ClientInit" + init), "sid");
			String user = value(ServerProcess.talk(visitor, "<ClientLogin u=\"\"/>", "<ClientEnterRoom r=\"" + room + "\" nk=\"Ann\"/>"), "userid");
			String pick = ServerProcess.talk(staff, "<Pick r=\"" + room + "\" u=\"" + sid + "\"/>");
			String tid = value(pick.substring(pick.indexOf("<Pick ")), "tid");
			ServerProcess.talk(visitor, "<Email e=\"ann@example.com\"/>", "<ClientTalk msg=\"hello\"/>");
			ServerProcess.talk(staff, "<StaffTalk msg=\"hi there\" r=\"" + room + "\" client=\"" + sid + "\"/>");
			ServerProcess.talk(visitor, "<LogOut/>");
			Thread.sleep(1000);
			// rated after the chat: the mail takes the stored transcript
			ChatFlowTest.post("<offlineRate g=\"default\" client=\"" + user + "\" nk=\"Ann\" staff=\"op1\" r=\"1\" d=\"" + room + "\" sid=\"" + tid + "\"/>");
		}
		for (int i = 0; i < 100 && received.toString().split("<td>hi there</td>", -1).length < 4; i++) Thread.sleep(100);
		String mail = received.toString();
		assertTrue(mail, mail.contains("MAIL FROM:<admin@example.com>\nRCPT TO:<ann@example.com>")
				&& mail.contains("Subject: Message Logs between op1 and you(guest)") && mail.contains("Content-Type: text/html;charset=UTF-8"));
		assertTrue(mail, mail.contains("RCPT TO:<log@example.com>") && mail.contains("Subject: Message Logs between op1(operator) and guest"));
		// a rating below the group's score is mailed to its Rate addresses
		assertTrue(mail, mail.contains("RCPT TO:<boss@example.com>") && mail.contains("Subject: rate 1 between operator op1 and customer Ann"));
		assertTrue(mail, mail.split("<td>hello</td>", -1).length == 4 && mail.split("<td>hi there</td>", -1).length == 4);
	}
}
