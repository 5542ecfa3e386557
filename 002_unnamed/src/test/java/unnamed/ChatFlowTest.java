package unnamed;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The product's main jobs end to end over the running server: an admin (the super-admin "root" of
 * etc/lhserver.xml) sets up departments and staff, staff sign in, visitors chat over TCP and HTTP,
 * bans and kicks, offline messages, predefined messages, and what is stored surviving a restart.
 */
public class ChatFlowTest {
	static final String INIT = " g=\"default\" v=\"5.4\" k=\"XXXX-XXXX-XXXX-XXXX\" ln=\"en\"/>";
	static Path home;
	static ServerProcess server;

	@BeforeClass
	public static void start() throws Exception {
		home = ServerProcess.freshHome();
		Path settings = home.resolve("etc/lhserver.xml");
		String xml = new String(Files.readAllBytes(settings), UTF_8);
		Files.write(settings, xml.replace("</lhserver>", "<super-admin><admin username=\"root\" password=\"secret\"/></super-admin></lhserver>").getBytes(UTF_8));
		server = ServerProcess.start(home);
	}

	@AfterClass
	public static void stop() throws Exception {
		server.close();
		ServerProcess.delete(home);
	}

	/** A TCP connection; replies are taken by name, in any order. */
	static final class Client implements AutoCloseable {
		final Socket socket;
		final List<String> got = new ArrayList<>();
		String partial = "";
		boolean closed;

		Client(String init) throws Exception {
			socket = new Socket("127.0.0.1", ServerProcess.TCP);
			socket.setSoTimeout(100);
			send("<" + init + INIT);
		}

		Client send(String message) throws Exception {
			socket.getOutputStream().write((message + "\0").getBytes(UTF_8));
			return this;
		}

		/** Waits for the next message named name and returns it. */
		String await(String name) throws Exception {
			long end = System.currentTimeMillis() + 10000;
			while (true) {
				for (String m : got) {
					if (m.startsWith("<" + name + " ") || m.startsWith("<" + name + ">")) {
						got.remove(m);
						return m;
					}
				}
				if (closed || System.currentTimeMillis() > end) throw new AssertionError("no <" + name + "> in " + got + (closed ? " (closed)" : ""));
				read();
			}
		}

		void read() throws Exception {
			byte[] buf = new byte[8192];
			try {
				int n = socket.getInputStream().read(buf);
				if (n < 0) closed = true;
				else partial += new String(buf, 0, n, UTF_8);
			} catch (SocketTimeoutException e) {
				return;
			}
			for (int i; (i = partial.indexOf('\0')) >= 0; partial = partial.substring(i + 1)) got.add(partial.substring(0, i));
		}

		/** True when the server closes the connection within a few seconds. */
		boolean isClosedByServer() throws Exception {
			for (long end = System.currentTimeMillis() + 5000; !closed && System.currentTimeMillis() < end;) read();
			return closed;
		}

		@Override
		public void close() throws Exception {
			socket.close();
		}
	}

	static String attr(String xml, String name) {
		Matcher m = Pattern.compile(" " + name + "=\"([^\"]*)\"").matcher(xml);
		return m.find() ? m.group(1) : null;
	}

	/** A visitor command over HTTP; "" when the server closes with no reply. */
	static String post(String body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + ServerProcess.HTTP + "/").openConnection();
		c.setRequestMethod("POST");
		c.setReadTimeout(5000);
		c.setDoOutput(true);
		c.getOutputStream().write(body.getBytes(UTF_8));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (InputStream in = c.getInputStream()) {
			in.transferTo(out);
		} catch (java.io.IOException e) {
			return "";
		}
		return new String(out.toByteArray(), UTF_8);
	}

	static Client admin() throws Exception {
		Client admin = new Client("AdminInit");
		admin.await("AdminInit");
		assertEquals("0", attr(admin.send("<AdminLogin u=\"root\" p=\"secret\"/>").await("AdminLogin"), "result"));
		return admin;
	}

	/** A new department named name; returns its id. */
	static String department(Client admin, String name) throws Exception {
		String reply = admin.send("<ManagerDepartment a=\"1\" r=\"" + name + "\"/>").await("ManagerDepartment");
		assertEquals(reply, "0", attr(reply, "result"));
		return attr(reply, "id");
	}

	/** StaffInit and StaffLogin; the login reply is left to await. */
	static Client staff(String user, String password) throws Exception {
		Client staff = new Client("StaffInit");
		staff.await("StaffInit");
		return staff.send("<StaffLogin u=\"" + user + "\" p=\"" + password + "\"/>");
	}

	/** A staff account of dept, made by admin and signed in. */
	static Client staffOf(Client admin, String dept, String user) throws Exception {
		assertEquals("0", attr(admin.send("<aa u=\"" + user + "\" p=\"pw\" s=\"false\"><d id=\"" + dept + "\"/></aa>").await("aa"), "result"));
		Client staff = staff(user, "pw");
		assertEquals("0", attr(staff.await("StaffLogin"), "result"));
		return staff;
	}

	/** A TCP visitor signed in as name who entered dept; returns the connection with its sid as first got. */
	static Client visitor(String name, String dept) throws Exception {
		Client v = new Client("ClientInit");
		String sid = attr(v.await("ClientInit"), "sid");
		assertEquals("0", attr(v.send("<ClientLogin u=\"" + name + "\" tz=\"0\"/>").await("ClientLogin"), "result"));
		assertEquals("0", attr(v.send("<ClientEnterRoom r=\"" + dept + "\" q=\"a question\" nk=\"" + name + "\"/>").await("ClientEnterRoom"), "result"));
		v.got.add(0, sid);
		return v;
	}

	@Test
	public void anAdminCreatesAStaffAccountThatSignsInAndIsListedOnline() throws Exception {
		try (Client admin = admin()) {
			String dept = department(admin, "Support");
			String aa = admin.send("<aa u=\"sam\" p=\"pw\" s=\"false\" e=\"sam@example.org\"><d id=\"" + dept + "\"/></aa>").await("aa");
			assertEquals("0", attr(aa, "result"));
			assertFalse(aa, aa.contains(" p="));
			try (Client staff = staff("sam", "pw")) {
				String login = staff.await("StaffLogin");
				assertEquals("0", attr(login, "result"));
				assertTrue(login, login.contains("<d id=\"" + dept + "\" name=\"Support\""));
				assertTrue(staff.await("StaffListLogin").contains("<staff u=\"sam\">"));
				while (!"sam".equals(attr(admin.await("Monitor"), "user"))) continue; // the admin sees sam sign in
			}
		}
	}

	@Test
	public void signInRulesRefuseWithTheirCodes() throws Exception {
		try (Client admin = admin()) {
			String dept = department(admin, "Rules");
			staffOf(admin, dept, "rita").close();
			assertEquals("1", attr(admin.send("<aa u=\"rita\" p=\"x\" s=\"false\"/>").await("aa"), "result"));
			assertEquals("0", attr(admin.send("<aa u=\"nodept\" p=\"pw\" s=\"false\"/>").await("aa"), "result"));
			assertEquals("0", attr(admin.send("<aa u=\"boss\" p=\"bpw\" s=\"true\"/>").await("aa"), "result"));
		}
		assertEquals("1", attr(staff("rita", "wrong").await("StaffLogin"), "result"));
		assertEquals("4", attr(staff("nobody", "pw").await("StaffLogin"), "result"));
		assertEquals("14", attr(staff("nodept", "pw").await("StaffLogin"), "result"));
		Client boss = new Client("AdminInit");
		boss.await("AdminInit");
		assertEquals("boss", attr(boss.send("<AdminLogin u=\"boss\" p=\"bpw\"/>").await("AdminLogin"), "tname"));
		Client wrong = new Client("AdminInit");
		wrong.await("AdminInit");
		assertEquals("<AdminLogin result=\"1\"></AdminLogin>", wrong.send("<AdminLogin u=\"root\" p=\"wrong\"/>").await("AdminLogin"));
	}

	@Test
	public void aVisitorOverTcpChatsWithStaffAndTheTranscriptIsSaved() throws Exception {
		try (Client admin = admin()) {
			String dept = department(admin, "Chat");
			try (Client staff = staffOf(admin, dept, "tess"); Client v = visitor("", dept)) {
				String sid = v.got.remove(0);
				assertEquals("a question", attr(staff.await("u"), "q"));
				String pick = staff.send("<Pick u=\"" + sid + "\" r=\"" + dept + "\"/>").await("Pick");
				assertEquals("0", attr(pick, "result"));
				assertEquals("tess", attr(v.await("Pick"), "staff"));
				v.send("<ClientTalk msg=\"hello%20staff\"/>");
				assertEquals("hello%20staff", attr(staff.await("ClientTalk"), "msg"));
				staff.send("<StaffTalk r=\"" + dept + "\" client=\"" + sid + "\" msg=\"hi%20visitor\"/>");
				assertEquals("hi%20visitor", attr(v.await("StaffTalk"), "msg"));
				assertEquals("v@example.org", attr(v.send("<Email e=\" v@example.org\"/>").await("Email"), "e").trim());
				v.send("<LogOut/>");
				assertEquals(sid, attr(staff.await("QuitClient"), "sid"));
				assertTrue(v.isClosedByServer());
				String plain = "";
				for (int i = 0; i < 50 && !plain.contains("hi+visitor"); i++, Thread.sleep(100))
					plain = attr(staff.send("<Plain sid=\"" + attr(pick, "tid") + "\"/>").await("Plain"), "p");
				assertTrue(plain, plain.contains("hello+staff") && plain.contains("hi+visitor"));
			}
		}
	}

	@Test
	public void aVisitorAskingAtOnceForAStaffMemberWhoIsNotThereIsAnswered() throws Exception {
		try (Client admin = admin(); Client v = new Client("ClientInit")) {
			v.await("ClientInit");
			v.send("<ClientLogin u=\"petra\" tz=\"0\"/>").await("ClientLogin");
			assertEquals("3", attr(v.send("<ClientEnterRoom staff=\"nobody\" dc=\"nobody\"/>").await("ClientEnterRoom"), "result"));
			v.send("<ClientEnterRoom r=\"" + department(admin, "Unstaffed") + "\" dc=\"1\"/>").await("ClientEnterRoom");
			String sid = attr(post("<ClientInit" + INIT), "sid");
			post("<ClientLogin sid=\"" + sid + "\" u=\"\" tz=\"0\"/>");
			assertEquals("3", attr(post("<ClientEnterRoom sid=\"" + sid + "\" staff=\"nobody\" dc=\"nobody\"/>"), "result"));
			assertTrue(post("<ClientEnterRoom sid=\"" + sid + "\" r=\"" + department(admin, "Unstaffed") + "\" dc=\"1\"/>").contains(" result="));
			Thread.sleep(500);
			String log = new String(Files.readAllBytes(home.resolve("logs/error.log")), UTF_8);
			assertFalse(log, log.contains("catched -- <ClientEnterRoom"));
		}
	}

	@Test
	public void aVisitorOverHttpChatsWithStaff() throws Exception {
		try (Client admin = admin()) {
			String dept = department(admin, "Web");
			try (Client staff = staffOf(admin, dept, "walt")) {
				String sid = attr(post("<ClientInit" + INIT), "sid");
				assertEquals("0", attr(post("<ClientLogin sid=\"" + sid + "\" u=\"\" tz=\"0\"/>"), "result"));
				assertEquals("0", attr(post("<ClientEnterRoom sid=\"" + sid + "\" r=\"" + dept + "\" nk=\"Wendy\"/>"), "result"));
				assertEquals("Wendy", attr(staff.await("u"), "nk"));
				assertEquals("0", attr(staff.send("<Pick u=\"" + sid + "\" r=\"" + dept + "\"/>").await("Pick"), "result"));
				assertTrue(post("<Ping sid=\"" + sid + "\"/>").startsWith("<Pick staff=\"walt\""));
				post("<ClientTalk sid=\"" + sid + "\" msg=\"from%20web\"/>");
				assertEquals("from%20web", attr(staff.await("ClientTalk"), "msg"));
				staff.send("<StaffTalk r=\"" + dept + "\" client=\"" + sid + "\" msg=\"to%20web\"/>");
				String ping = "";
				for (int i = 0; i < 20 && ping.isEmpty(); i++, Thread.sleep(100)) ping = post("<Ping sid=\"" + sid + "\"/>");
				assertEquals("to%20web", attr(ping, "msg"));
				post("<LogOut sid=\"" + sid + "\"/>");
				assertEquals(sid, attr(staff.await("QuitClient"), "sid"));
			}
		}
	}

	@Test
	public void staffKickBanAndUnbanVisitors() throws Exception {
		try (Client admin = admin()) {
			String dept = department(admin, "Guard");
			try (Client staff = staffOf(admin, dept, "gus")) {
				Client kicked = visitor("rowdy", dept);
				assertEquals("1", attr(kicked.send("<ClientEnterRoom r=\"" + dept + "\"/>").await("ClientEnterRoom"), "result")); // already there
				staff.send("<kick client=\"rowdy\" r=\"" + dept + "\"/>");
				assertEquals("rowdy", attr(staff.await("QuitClient"), "u"));
				assertEquals("gus", attr(kicked.await("kick"), "staff"));
				assertTrue(kicked.isClosedByServer());
				// the kicked address is kept out of that department for a while
				Client again = new Client("ClientInit");
				again.await("ClientInit");
				assertEquals("0", attr(again.send("<ClientLogin u=\"calm\"/>").await("ClientLogin"), "result"));
				assertEquals("2", attr(again.send("<ClientEnterRoom r=\"" + dept + "\"/>").await("ClientEnterRoom"), "result"));

				staff.send("<ban t=\"0\" id=\"troll\" ip=\"\"/>");
				assertEquals("troll", attr(admin.await("ban"), "id"));
				String list = staff.send("<BanList/>").await("BanList");
				assertTrue(list, list.contains("banid=\"troll\" et=\"1\" en=\"gus\""));
				Client troll = new Client("ClientInit");
				troll.await("ClientInit");
				assertEquals("3", attr(troll.send("<ClientLogin u=\"troll\" tz=\"0\"/>").await("ClientLogin"), "result"));
				assertEquals("<unban r=\"0\" banid=\"troll\"></unban>", staff.send("<unban t=\"0\" client=\"troll\"/>").await("unban"));
				assertFalse(staff.send("<BanList/>").await("BanList").contains("troll"));
				troll = new Client("ClientInit");
				troll.await("ClientInit");
				assertEquals("0", attr(troll.send("<ClientLogin u=\"troll\" tz=\"0\"/>").await("ClientLogin"), "result"));
				assertEquals("<unban r=\"1\"></unban>", staff.send("<unban t=\"0\" client=\"troll\"/>").await("unban"));

				staff.send("<ban t=\"1\" id=\"\" ip=\"127.0.0.1\"/>");
				try {
					assertTrue(staff.send("<BanList/>").await("BanList").contains("banip=\"127.0.0.1\""));
					assertEquals("<d m=\"3\"></d>", new Client("ClientInit").await("d"));
				} finally {
					assertEquals("127.0.0.1", attr(staff.send("<unban t=\"1\" client=\"127.0.0.1\"/>").await("unban"), "banip"));
				}
				assertTrue(attr(new Client("ClientInit").await("ClientInit"), "sid") != null);
			}
		}
	}

	@Test
	public void aVisitorLeavesAnOfflineMessageThatStaffReadAndAnswer() throws Exception {
		try (Client admin = admin()) {
			String dept = department(admin, "Mail");
			String sid = attr(post("<ClientInit" + INIT), "sid");
			assertEquals("<mail result=\"0\"></mail>", post("<mail sid=\"" + sid + "\" g=\"default\" r=\"" + dept
					+ "\" u=\"Ann\" e=\"ann@example.org\" s=\"Call\" m=\"please%20call%20me\"/>").trim());
			try (Client staff = staffOf(admin, dept, "otto")) {
				assertEquals("1", attr(staff.send("<GetUnreadOCMCount/>").await("GetUnreadOCMCount"), "count"));
				String ocm = staff.send("<GetOCM pn=\"1\"/>").await("GetOCM");
				assertTrue(ocm, ocm.contains(" u=\"Ann\" ip=\"127.0.0.1\" e=\"ann@example.org\" s=\"Call\" m=\"please call me\"") && ocm.contains("status=\"0\""));
				String update = "<UpdateOCM><ocm id=\"" + attr(ocm.substring(ocm.indexOf("<ocm")), "id") + "\" op=\"otto\" st=\"1\" rpmsg=\"called\"></ocm></UpdateOCM>";
				assertEquals(update.replace("<UpdateOCM>", "<UpdateOCM r=\"0\">"), staff.send(update).await("UpdateOCM"));
				assertEquals("0", attr(staff.send("<GetUnreadOCMCount/>").await("GetUnreadOCMCount"), "count"));
				assertTrue(staff.send("<GetOCM pn=\"1\"/>").await("GetOCM").contains("status=\"1\" op=\"otto\""));
			}
		}
	}

	@Test
	public void adminsManageDepartmentsAndStaffTheirPredefinedMessages() throws Exception {
		try (Client admin = admin()) {
			String dept = department(admin, "Billing");
			Client staff = staffOf(admin, dept, "pia");
			assertEquals("0", attr(admin.send("<ManagerDepartment a=\"2\" id=\"" + dept + "\" r=\"Accounts\" gm=\"Welcome\"/>").await("ManagerDepartment"), "result"));
			assertEquals("1", attr(admin.send("<ManagerDepartment a=\"2\" id=\"" + dept + "\" r=\"" + "A".repeat(256) + "\"/>").await("ManagerDepartment"), "result")); // longer than the column
			String room = "<r id=\"" + dept + "\" name=\"Accounts\"";
			assertTrue(admin.send("<DeptList/>").await("DeptList").contains(room));
			assertTrue(post("<DeptList sid=\"" + attr(post("<ClientInit" + INIT), "sid") + "\"/>").contains("gm=\"Welcome\""));

			staff.send("<pd a=\"0\" label=\"Money\" message=\"Paid?\"/>").send("<pd a=\"0\" label=\"Money\" message=\"Due\"/>");
			staff.send("<pd a=\"2\" level=\"1\" label=\"Money\" message=\"Due\" new=\"Overdue\"/>").send("<pd a=\"1\" label=\"Money\" message=\"Paid?\"/>");
			Thread.sleep(500);
			String login = staff("pia", "pw").await("StaffLogin");
			assertTrue(login, login.matches(".*<folder id=\"\\d+\" label=\"Money\"><message id=\"\\d+\">Overdue</message></folder>.*"));

			assertEquals("0", attr(admin.send("<ManagerDepartment a=\"3\" id=\"" + dept + "\" r=\"Accounts\"/>").await("ManagerDepartment"), "result"));
			assertFalse(admin.send("<DeptList/>").await("DeptList").contains(room));
			assertEquals("1", attr(admin.send("<ManagerDepartment a=\"3\" id=\"" + dept + "\" r=\"Accounts\"/>").await("ManagerDepartment"), "result"));
			assertEquals("14", attr(staff("pia", "pw").await("StaffLogin"), "result"));
		}
	}

	@Test
	public void oldHtmlTranscriptsAreImportedOnceAtTheGroupsStart() throws Exception {
		Path logs = home.resolve("old-logs");
		for (String chat : new String[] {"site1/a.html:Gus:01", "site1/b.html:Hal:02", "site2/c.html:Ivy:03"}) {
			String[] c = chat.split(":");
			String day = "2020-05-" + c[2];
			Files.createDirectories(logs.resolve(c[0]).getParent());
			Files.write(logs.resolve(c[0]), ("<html><body>Staff: kim<br>Department: Old<br>Visitor: " + c[1] + "<br>IP: 127.0.0.1<br>Country: France<br>"
					+ "VistorProfile: <br>Origin URL: http://shop/<br>Remark: <br><table>"
					+ "<tr><td>" + day + "</td><td>10:00:00</td><td></td><td></td><td>enter the department</td></tr>"
					+ "<tr><td>" + day + "</td><td>10:00:05</td><td>" + c[1] + "</td><td>kim</td><td>my parcel, 100% lost</td></tr>"
					+ "<tr><td>" + day + "</td><td>10:00:09</td><td>kim</td><td>" + c[1] + "</td><td>found it</td></tr>"
					+ "<tr><td>" + day + "</td><td>10:01:00</td><td></td><td></td><td>logout</td></tr></table></body></html>").getBytes(UTF_8));
		}
		Files.write(logs.resolve("site2/notes.html"), "<p>not a transcript</p>".getBytes(UTF_8));
		admin().close(); // the group's settings are in server.xml once it has started
		server.close();
		Path settings = home.resolve("etc/groups/default/server.xml");
		String xml = new String(Files.readAllBytes(settings), UTF_8);
		Files.write(settings, xml.replaceFirst("(</[^>]+>\\s*)$", "<message-logs><message-path>" + logs + "</message-path></message-logs>$1").getBytes(UTF_8));
		for (int start = 0; start < 2; start++) {
			server = ServerProcess.start(home);
			try (Client admin = admin(); Client staff = staffOf(admin, department(admin, "Old" + start), "kim" + start)) {
				String found = staff.send("<Search s=\"2020-05-01 2020-05-03\" p=\"1\"/>").await("Search");
				assertEquals(found, 3, found.split("<t ").length - 1);
				long st = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2020-05-01 10:00:00").getTime();
				assertTrue(found, found.matches(".*<t sid=\"[^\"]+\"[^>]* userid=\"Gus\"[^>]* st=\"" + st + "\"[^>]* r=\"Old\" staff=\"kim\".*"));
				String plain = attr(staff.send("<Plain sid=\"" + attr(found, "sid") + "\"/>").await("Plain"), "p");
				assertTrue(plain, plain.matches(".*my\\+parcel%2C\\+100%25\\+lost.*found\\+it.*"));
			}
			assertFalse(new String(Files.readAllBytes(settings), UTF_8).contains("message-logs"));
			server.close();
		}
		server = ServerProcess.start(home);
	}

	@Test
	public void whatIsStoredComesBackAfterARestart() throws Exception {
		String dept;
		try (Client admin = admin()) {
			dept = department(admin, "Kept");
			try (Client staff = staffOf(admin, dept, "kurt")) {
				staff.send("<pd a=\"0\" label=\"Kept\" message=\"Still here\"/>").send("<ban t=\"0\" id=\"keep\" ip=\"\"/>");
				staff.send("<ban t=\"0\" id=\"gone\" ip=\"\"/>").send("<unban t=\"0\" client=\"gone\"/>").await("unban");
			}
		}
		server.close();
		server = ServerProcess.start(home);
		try (Client staff = staff("kurt", "pw")) {
			String login = staff.await("StaffLogin");
			assertTrue(login, login.contains("<d id=\"" + dept + "\" name=\"Kept\"") && login.contains("label=\"Kept\"><message id="));
			String list = staff.send("<BanList/>").await("BanList");
			assertTrue(list, list.contains("banid=\"keep\"") && !list.contains("gone"));
		}
	}
}
