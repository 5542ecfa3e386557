package unnamed;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.AdminSettingsTest.rsa;
import static unnamed.ChatFlowTest.attr;
import static unnamed.ChatFlowTest.post;

import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The staff/admin commands Remark, AdminInit, del, AVAction, LogOut, ps, Report, Search,
 * SetUserHashKey, fmtinit, ADDisplay (TCP) and the visitor's LogOut and Typing (HTTP), sent to one
 * server whose group has message encryption on (so logins send their passwords encrypted with the
 * init's key "iem"). The admin "root" (a super-admin) runs department "Sales" with staff "carl".
 */
public class CommandHandlersTest {
	static final String DAY = new SimpleDateFormat("yyyy-MM-dd").format(new Date()), TODAY = DAY + " " + DAY;
	static final String INIT = " g=\"default\" v=\"5.4\" k=\"XXXX-XXXX-XXXX-XXXX\" ln=\"en\"/>";
	static Path home;
	static ServerProcess server;
	static Socket admin, staff;
	static String adminLogin, staffLogin, department;

	@BeforeClass
	public static void start() throws Exception {
		home = ServerProcess.freshHome();
		Path settings = home.resolve("etc/lhserver.xml");
		String xml = new String(Files.readAllBytes(settings), UTF_8);
		// the media transport is taken only from the primary host's address
		Files.write(settings, xml.replace("ip=\"localhost\" port=\"" + ServerProcess.TCP, "ip=\"127.0.0.1\" port=\"" + ServerProcess.TCP)
				.replace("</lhserver>", "<super-admin><admin username=\"root\" password=\"secret\"/></super-admin></lhserver>").getBytes(UTF_8));
		String group = new String(CommandHandlersTest.class.getResourceAsStream("/com/alsara/jchat/metadata/server.xml").readAllBytes(), UTF_8);
		Files.write(home.resolve("etc/groups/default/server.xml"), group.replace("<encrypt-message enable=\"Off\"", "<encrypt-message enable=\"On\"").getBytes(UTF_8));
		server = ServerProcess.start(home);
		admin = new Socket("127.0.0.1", ServerProcess.TCP);
		adminLogin = login(admin, "Admin", "root", "secret");
		department = attr(ServerProcess.talk(admin, "<ManagerDepartment a=\"1\" r=\"Sales\"/>"), "id");
		ServerProcess.talk(admin, "<aa u=\"carl\" p=\"pw\" s=\"false\"><d id=\"" + department + "\"/></aa>");
		staff = new Socket("127.0.0.1", ServerProcess.TCP);
		staffLogin = login(staff, "Staff", "carl", "pw");
	}

	@AfterClass
	public static void stop() throws Exception {
		server.close();
		ServerProcess.delete(home);
	}

	/** "role"Init and "role"Login on s; returns all that came back. */
	static String login(Socket s, String role, String user, String password) throws Exception {
		String init = ServerProcess.talk(s, "<" + role + "Init" + INIT);
		return init + ServerProcess.talk(s, "<" + role + "Login u=\"" + user + "\" p=\"" + rsa(init, password) + "\"/>");
	}

	/** A visitor of client version 4.2 logs in over HTTP; returns its sid and login reply. */
	static String[] visitorLogin(String name) throws Exception {
		String sid = attr(post("<ClientInit g=\"default\" v=\"4.2\" k=\"XXXX-XXXX-XXXX-XXXX\"/>"), "sid");
		return new String[] {sid, post("<ClientLogin sid=\"" + sid + "\" u=\"" + name + "\" p=\"\"/>")};
	}

	/** A visitor over HTTP enters Sales and carl picks it; returns its sid. */
	static String pickedVisitor(String name) throws Exception {
		String sid = visitorLogin(name)[0];
		post("<ClientEnterRoom sid=\"" + sid + "\" r=\"" + department + "\"/>");
		has(ServerProcess.talk(staff, "<Pick r=\"" + department + "\" u=\"" + sid + "\"/>"), " result=\"0\" u=\"" + sid + "\"");
		return sid;
	}

	/** The same over TCP on v. */
	static String pickedTcpVisitor(Socket v, String name) throws Exception {
		String sid = attr(ServerProcess.talk(v, "<ClientInit" + INIT), "sid");
		ServerProcess.talk(v, "<ClientLogin u=\"" + name + "\" p=\"\" tz=\"0\"/>", "<ClientEnterRoom r=\"" + department + "\"/>");
		has(ServerProcess.talk(staff, "<Pick r=\"" + department + "\" u=\"" + sid + "\"/>"), " result=\"0\" u=\"" + sid + "\"");
		return sid;
	}

	static void has(String got, String... wanted) {
		for (String w : wanted) assertTrue(got, got.contains(w));
	}

	/** Search's "s": from and to day and words. */
	static String search(String s) throws Exception {
		return ServerProcess.talk(staff, "<Search s=\"" + s + "\" p=\"1\"/>");
	}

	@Test
	public void adminInitIsAnsweredAsAdminInitWithTheKeyTheAdminLogsInWith() {
		assertTrue(adminLogin, adminLogin.startsWith("<AdminInit "));
		has(adminLogin, " iem=\"", "<AdminLogin result=\"0\" ");
	}

	@Test
	public void delRemovesAStaffOrAdminAccountSoItCanNoLongerLogIn() throws Exception {
		ServerProcess.talk(admin, "<aa u=\"dora\" p=\"pw\" s=\"false\"><d id=\"" + department + "\"/></aa>", "<aa u=\"dan\" p=\"pw\" s=\"true\"/>");
		has(ServerProcess.talk(admin, "<del u=\"dora\" s=\"false\"/>"), "<del u=\"dora\" s=\"false\" result=\"0\">");
		has(ServerProcess.talk(admin, "<del u=\"dan\" s=\"true\"/>"), "<del u=\"dan\" s=\"true\" result=\"0\">");
		has(ServerProcess.talk(admin, "<del u=\"dora\" s=\"false\"/>"), "<del u=\"dora\" s=\"false\" result=\"1\">");
		try (Socket dora = new Socket("127.0.0.1", ServerProcess.TCP); Socket dan = new Socket("127.0.0.1", ServerProcess.TCP)) {
			has(login(dora, "Staff", "dora", "pw"), "<StaffLogin result=\"4\"");
			has(login(dan, "Admin", "dan", "pw"), "<AdminLogin result=\"1\"");
		}
	}

	@Test
	public void psSendsTheGroupsPredefinedMessagesToTheRequester() throws Exception {
		ServerProcess.talk(admin, "<pd a=\"0\" label=\"Greetings\" message=\"Hello there\"/>");
		String reply = ServerProcess.talk(staff, "<ps/>");
		assertTrue(reply, reply.matches("(?s).*<predefined-message><folder id=\"\\d+\" label=\"Greetings\"><message id=\"\\d+\">Hello there</message></folder></predefined-message>.*"));
	}

	@Test
	public void reportAnswersWithTheReportOfItsType() throws Exception {
		post("<LogOut sid=\"" + pickedVisitor("rita") + "\"/>");
		String period = " st=\"1\" et=\"" + (System.currentTimeMillis() + 60000) + "\"";
		has(ServerProcess.talk(admin, "<Report type=\"1\"" + period + "/>"), "<Report type=\"1\"><c name=\"Localhost\" count=\"");
		// with no start, the period is open at its start
		has(ServerProcess.talk(admin, "<Report type=\"1\"" + period.substring(7) + "/>"), "<Report type=\"1\"><c name=\"Localhost\" count=\"");
		has(ServerProcess.talk(admin, "<Report type=\"10\" staff=\"carl\"" + period + "/>"), "<staff nm=\"carl\" vna=\"rita\" ");
		has(ServerProcess.talk(admin, "<Report type=\"0\"" + period + "><o id=\"carl\"/></Report>"), "<Report><o id=\"carl\" ");
	}

	@Test
	public void searchFindsTheTranscriptsOfTheGivenDaysAndWords() throws Exception {
		String sid = pickedVisitor("sam");
		post("<ClientTalk sid=\"" + sid + "\" msg=\"pineapple\"/>");
		post("<LogOut sid=\"" + sid + "\"/>");
		has(search(TODAY + " pineapple"), "<Search tp=\"1\" pn=\"0\" rp=\"20\"><t ", " userid=\"sam\" ", " r=\"Sales\" staff=\"carl\" ");
		has(search(TODAY + " mango"), "<Search tp=\"0\" ");
		has(search("2000-01-01 2000-01-02"), "<Search tp=\"0\" ");
		has(search("yesterday today"), " r=\"1\"");
	}

	@Test
	public void remarkGoesWithTheTranscriptAndCanBeChangedOnceItIsSaved() throws Exception {
		String sid = pickedVisitor("rob");
		has(ServerProcess.talk(staff, "<Remark sid=\"" + sid + "\" rm=\"first\"/>"), " result=\"0\"");
		post("<LogOut sid=\"" + sid + "\"/>");
		Matcher saved = Pattern.compile("<t sid=\"([^\"]*)\"[^>]* userid=\"rob\"[^>]* rm=\"first\"").matcher(search(TODAY));
		assertTrue(saved.find());
		has(ServerProcess.talk(staff, "<Remark sid=\"" + saved.group(1) + "\" rm=\"second\"/>"), " result=\"0\"");
		assertTrue(search(TODAY).matches("(?s).*<t sid=\"" + saved.group(1) + "\"[^>]* rm=\"second\".*"));
		has(ServerProcess.talk(staff, "<Remark sid=\"none\" rm=\"x\"/>"), " result=\"1\"");
	}

	@Test
	public void aVisitorsTypingOverHttpReachesItsStaff() throws Exception {
		post("<Typing sid=\"" + pickedVisitor("tina") + "\"/>");
		has(ServerProcess.talk(staff, "<Ping/>"), "<Typing client=\"tina\">");
	}

	@Test
	public void aVisitorsLogOutOverHttpEndsItsChat() throws Exception {
		String sid = pickedVisitor("lou");
		post("<LogOut sid=\"" + sid + "\"/>");
		has(ServerProcess.talk(staff, "<Ping/>"), "<QuitClient u=\"lou\" sid=\"" + sid + "\"");
		// no longer in the group: a remark for it finds no visitor
		has(ServerProcess.talk(staff, "<Remark sid=\"" + sid + "\" rm=\"x\"/>"), " result=\"1\"");
	}

	@Test
	public void avActionGoesFromTheStaffToItsVisitorAndBackTaggedWithTheVisitor() throws Exception {
		String sid = pickedVisitor("ava");
		ServerProcess.talk(staff, "<AVAction sid=\"" + sid + "\" a=\"1\"/>");
		has(post("<Ping sid=\"" + sid + "\"/>"), "<AVAction sid=\"" + sid + "\" a=\"1\">");
		try (Socket v = new Socket("127.0.0.1", ServerProcess.TCP)) {
			String tcp = pickedTcpVisitor(v, "avi");
			ServerProcess.talk(staff, "<AVAction sid=\"" + tcp + "\" a=\"2\"/>");
			has(ServerProcess.talk(v, "<AVAction a=\"3\"/>"), "<AVAction sid=\"" + tcp + "\" a=\"2\">");
			has(ServerProcess.talk(staff, "<Ping/>"), "<AVAction a=\"3\" sid=\"" + tcp + "\">");
		}
	}

	@Test
	public void logOutSignsAStaffAnAdminOrAVisitorOutAndClosesTheConnection() throws Exception {
		ServerProcess.talk(admin, "<aa u=\"erin\" p=\"pw\" s=\"false\"><d id=\"" + department + "\"/></aa>", "<aa u=\"ann\" p=\"pw\" s=\"true\"/>");
		try (Socket erin = new Socket("127.0.0.1", ServerProcess.TCP); Socket ann = new Socket("127.0.0.1", ServerProcess.TCP);
				Socket visitor = new Socket("127.0.0.1", ServerProcess.TCP)) {
			has(login(erin, "Staff", "erin", "pw"), "<StaffLogin result=\"0\"");
			has(login(ann, "Admin", "ann", "pw"), "<AdminLogin result=\"0\"");
			String sid = pickedTcpVisitor(visitor, "val");
			for (Socket s : new Socket[] {erin, ann, visitor}) {
				ServerProcess.talk(s, "<LogOut/>");
				assertEquals(-1, s.getInputStream().read());
			}
			String seen = ServerProcess.talk(admin, "<Ping/>");
			assertTrue(seen, seen.matches("(?s).*<Monitor user=\"erin\"[^>]* type=\"1\" action=\"7\">.*") && seen.matches("(?s).*<Monitor user=\"ann\"[^>]* type=\"2\" action=\"7\">.*"));
			has(ServerProcess.talk(staff, "<Ping/>"), "<QuitClient u=\"val\" sid=\"" + sid + "\"");
		}
	}

	@Test
	public void setUserHashKeyKeysTheVisitorTextTheStaffGets() throws Exception {
		String sid = pickedVisitor("kim");
		has(ServerProcess.talk(staff, "<SetUserHashKey k=\"" + rsa(staffLogin, "s3cret") + "\"/>"), "<suhk>");
		post("<ClientTalk sid=\"" + sid + "\" msg=\"hi\"/>");
		Matcher talk = Pattern.compile("<ClientTalk [^>]*msg=\"([^\"]*)\"").matcher(ServerProcess.talk(staff, "<Ping/>"));
		assertTrue(talk.find());
		Cipher aes = Cipher.getInstance("AES/ECB/PKCS5Padding");
		aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(MessageDigest.getInstance("MD5").digest("s3cret".getBytes(UTF_8)), "AES"));
		assertEquals("hi", new String(aes.doFinal(Base64.getDecoder().decode(talk.group(1))), UTF_8));
	}

	@Test
	public void fmtinitIsTakenOnlyAsTheFirstMessageOfAConnection() throws Exception {
		try (Socket media = new Socket("127.0.0.1", ServerProcess.TCP)) {
			assertEquals("", ServerProcess.talk(media, "<fmtinit/>"));
			has(new String(Files.readAllBytes(home.resolve("logs/access.log")), UTF_8), "The flash media server started [/127.0.0.1]");
			ServerProcess.talk(media, "<fmtinit/>");
			assertEquals(-1, media.getInputStream().read());
		}
	}

	@Test
	public void adDisplayTurnsTheAdsOffAndOnForVisitors() throws Exception {
		has(ServerProcess.talk(admin, "<ADDisplay display=\"0\"/>"), "<ADDisplay display=\"0\">");
		has(visitorLogin("adam")[1], "<ad display=\"0\">");
		has(ServerProcess.talk(admin, "<ADDisplay display=\"1\"/>"), "<ADDisplay display=\"1\">");
		has(visitorLogin("adele")[1], "<ad display=\"1\">");
		// staff are not admins
		assertEquals("", ServerProcess.talk(staff, "<ADDisplay display=\"0\"/>"));
	}
}
