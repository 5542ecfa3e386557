package unnamed;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.ChatFlowTest.admin;
import static unnamed.ChatFlowTest.attr;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Set;
import java.util.TreeSet;

import javax.crypto.Cipher;

import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.ChatFlowTest.Client;

/**
 * The admin's settings commands over TCP, signed in as the super-admin "root": group settings, button code,
 * the group's own user database, advertisements, passwords, languages, relayed commands and the connection info.
 */
public class AdminSettingsTest {
	static Path home;
	static ServerProcess server;

	@BeforeClass
	public static void start() throws Exception {
		home = ServerProcess.freshHome();
		Path settings = home.resolve("etc/lhserver.xml");
		String xml = new String(Files.readAllBytes(settings), UTF_8);
		Files.write(settings, xml.replace("</lhserver>", "<super-admin><admin username=\"root\" password=\"secret\"/></super-admin></lhserver>").getBytes(UTF_8));
		Files.write(home.resolve("etc/groups/default/lang/admin/language_en.xml"),
				"<language code=\"en\" name=\"English\"><LOGIN>Sign in</LOGIN></language>".getBytes(UTF_8));
		server = ServerProcess.start(home);
	}

	@AfterClass
	public static void stop() throws Exception {
		server.close();
		ServerProcess.delete(home);
	}

	static String prefs(Client admin) throws Exception {
		String reply = admin.send("<RequestPreferences/>").await("RequestPreferences");
		return reply.substring("<RequestPreferences>".length(), reply.lastIndexOf('<'));
	}

	/** text encrypted with the key "iem" of the reply, as the client sends a password. */
	static String rsa(String reply, String text) throws Exception {
		Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		rsa.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(attr(reply, "iem")))));
		return Base64.getEncoder().encodeToString(rsa.doFinal(text.getBytes(UTF_8)));
	}

	@Test
	public void groupSettingsAreAppliedAndKeptOverARestart() throws Exception {
		try (Client admin = admin()) {
			String changed = prefs(admin).replace("<kick-ban-timeout>15<", "<kick-ban-timeout>30<")
					.replace("<admin-email log-email=\"\"></admin-email>", "<admin-email log-email=\"log@example.org\">boss@example.org</admin-email>")
					.replaceFirst("<msn-monitor>.*</msn-monitor>", "<msn-monitor><monitor>bot@example.org</monitor></msn-monitor>");
			assertEquals("<GroupSetting r=\"0\"></GroupSetting>", admin.send("<GroupSetting>" + changed + "</GroupSetting>").await("GroupSetting"));
			assertEquals(changed, prefs(admin));
		}
		server.close();
		server = ServerProcess.start(home);
		try (Client admin = admin()) {
			String kept = prefs(admin);
			assertTrue(kept, kept.contains("<kick-ban-timeout>30<") && kept.contains("log@example.org\">boss@example.org<")
					&& kept.contains("<monitor>bot@example.org</monitor>"));
		}
	}

	@Test
	public void switchingEncryptionOnRestartsTheGroupAndSignInsMustBeEncrypted() throws Exception {
		try (Client admin = admin()) {
			String on = prefs(admin).replace("<encrypt-message enable=\"Off\">", "<encrypt-message enable=\"On\">");
			assertEquals("0", attr(admin.send("<GroupSetting>" + on + "</GroupSetting>").await("GroupSetting"), "r"));
			assertTrue(admin.isClosedByServer());
		}
		try (Client admin = new Client("AdminInit")) {
			String init = admin.await("AdminInit");
			assertEquals("1", attr(init, "edc"));
			assertEquals("1", attr(admin.send("<AdminLogin u=\"root\" p=\"secret\"/>").await("AdminLogin"), "result"));
			assertEquals("0", attr(admin.send("<AdminLogin u=\"root\" p=\"" + rsa(init, "secret") + "\"/>").await("AdminLogin"), "result"));
			String off = prefs(admin).replace("<encrypt-message enable=\"On\">", "<encrypt-message enable=\"Off\">");
			assertEquals("0", attr(admin.send("<GroupSetting>" + off + "</GroupSetting>").await("GroupSetting"), "r"));
		}
		admin().close();
	}

	@Test
	public void buttonCodeSettingsAreSavedAndReadBack() throws Exception {
		try (Client admin = admin()) {
			String code = " bt=\"2\" ond=\"/on.png\" offd=\"/off.png\" bat=\"1\" pdi=\"5\" poi=\"top\" cws=\"2\" cww=\"600\" cwh=\"500\" ei=\"0\" is=\"2\" ipt=\"1\" idi=\"3\"";
			admin.send("<SaveCodeSetting" + code + "/>");
			assertEquals("<RequestCodeSetting" + code + "></RequestCodeSetting>", admin.send("<RequestCodeSetting/>").await("RequestCodeSetting"));
		}
	}

	@Test
	public void theGroupsOwnUserDatabaseIsShownSavedAndTested() throws Exception {
		try (Client admin = admin()) {
			String mysql = admin.send("<RequestDBSetting type=\"mysql\"/>").await("RequestDBSetting");
			assertTrue(mysql, mysql.contains("<Mysql><connection-pool>") && mysql.contains("<database-host>localhost</database-host>"));
			String common = "<Common><connection-pool><house-keeping-test-sql>VALUES 1</house-keeping-test-sql></connection-pool>"
					+ "<jdbc-driver>org.apache.derby.jdbc.EmbeddedDriver</jdbc-driver><jdbc-url>jdbc:derby:memory:users;create=true</jdbc-url>"
					+ "<user-table>SYS.SYSTABLES</user-table><username-field>TABLENAME</username-field><password-field>TABLEID</password-field>"
					+ "<enable-md5>Off</enable-md5></Common>";
			assertEquals("<SaveDBSetting r=\"0\"></SaveDBSetting>", admin.send("<SaveDBSetting type=\"common\">" + common + "</SaveDBSetting>").await("SaveDBSetting"));
			assertEquals("<RequestDBSetting type=\"common\">" + common + "</RequestDBSetting>", admin.send("<RequestDBSetting type=\"common\"/>").await("RequestDBSetting"));
			assertEquals("0", attr(admin.send("<TestDBSetting type=\"common\"/>").await("TestDBSetting"), "r"));
			assertEquals("0", attr(admin.send("<TestDBSetting type=\"NONE\"/>").await("TestDBSetting"), "r"));
			admin.send("<SaveDBSetting type=\"common\">" + common.replace("derby:memory", "nosuch:memory") + "</SaveDBSetting>").await("SaveDBSetting");
			assertEquals("1", attr(admin.send("<TestDBSetting type=\"common\"/>").await("TestDBSetting"), "r"));
		}
	}

	@Test
	public void aGroupUserDatabaseThatFailsItsTestIsReportedAndTheWorkingOneKept() throws Exception {
		String common = "<Common><connection-pool><house-keeping-test-sql>VALUES 1</house-keeping-test-sql></connection-pool>"
				+ "<jdbc-driver>org.apache.derby.jdbc.EmbeddedDriver</jdbc-driver><jdbc-url>jdbc:derby:memory:users;create=true</jdbc-url>"
				+ "<user-table>SYSIBM.SYSDUMMY1</user-table><username-field>IBMREQD</username-field><password-field>IBMREQD</password-field>"
				+ "<enable-md5>Off</enable-md5></Common>";
		try (Client admin = admin()) {
			String none = prefs(admin), db = none.replaceFirst("<integrated-other-database>[^<]*<", "<integrated-other-database>common<");
			admin.send("<SaveDBSetting type=\"common\">" + common + "</SaveDBSetting>").await("SaveDBSetting");
			assertEquals("0", attr(admin.send("<GroupSetting>" + db + "</GroupSetting>").await("GroupSetting"), "r"));
			String login = "<ClientLogin u=\"Y\" p=\"Y\" tz=\"0\"/>"; // the one row of the table
			assertEquals("0", attr(new Client("ClientInit").send(login).await("ClientLogin"), "result"));
			admin.send("<SaveDBSetting type=\"common\">" + common.replace("derby:memory", "nosuch:memory") + "</SaveDBSetting>").await("SaveDBSetting");
			assertEquals("1", attr(admin.send("<GroupSetting>" + db + "</GroupSetting>").await("GroupSetting"), "r"));
			assertEquals("0", attr(new Client("ClientInit").send(login).await("ClientLogin"), "result"));
			assertEquals("0", attr(admin.send("<GroupSetting>" + none + "</GroupSetting>").await("GroupSetting"), "r"));
		}
	}

	@Test
	public void advertisementsAreAddedEditedAndDeleted() throws Exception {
		try (Client admin = admin()) {
			String added = admin.send("<AddAD duration=\"10\" msg=\"Sale\" type=\"1\" link=\"http://shop\" seq=\"1\"/>").await("AddAD");
			String id = attr(added, "id");
			assertEquals("<AddAD><item id=\"" + id + "\" duration=\"10\" msg=\"Sale\" type=\"1\" link=\"http://shop\" seq=\"1\"></item></AddAD>", added);
			String item = "<item id=\"" + id + "\" duration=\"20\" msg=\"Big%20sale\" type=\"2\" link=\"\" seq=\"2\"></item>";
			assertEquals("<EditAD>" + item + "</EditAD>", admin.send("<EditAD id=\"" + id + "\" duration=\"20\" msg=\"Big%20sale\" type=\"2\" seq=\"2\"/>").await("EditAD"));
			assertTrue(prefs(admin).contains(item));
			admin.send("<DelAD id=\"" + id + "\"/>");
			Thread.sleep(500);
			String left = prefs(admin);
			assertTrue(left, left.contains("<advertisement display=\"1\">") && !left.contains("<item id=\"" + id + "\""));
		}
	}

	@Test
	public void advertisementsAndTheirDisplayAreKeptOverARestart() throws Exception {
		String ads;
		try (Client admin = admin()) {
			String id = attr(admin.send("<AddAD duration=\"10\" msg=\"Kept\" type=\"1\" link=\"http://shop\" seq=\"1\"/>").await("AddAD"), "id");
			admin.send("<EditAD id=\"" + id + "\" duration=\"20\" msg=\"Still%20kept\" type=\"2\" seq=\"2\"/>").await("EditAD");
			admin.send("<DelAD id=\"" + attr(admin.send("<AddAD duration=\"5\" msg=\"Gone\" type=\"1\" seq=\"3\"/>").await("AddAD"), "id") + "\"/>");
			admin.send("<ADDisplay display=\"0\"/>").await("ADDisplay");
			ads = prefs(admin).replaceFirst("(?s).*(<advertisement .*</advertisement>).*", "$1");
			assertTrue(ads, ads.startsWith("<advertisement display=\"0\">") && ads.contains("msg=\"Still%20kept\"") && !ads.contains("Gone"));
		}
		server.close();
		server = ServerProcess.start(home);
		try (Client admin = admin()) {
			assertEquals(ads, prefs(admin).replaceFirst("(?s).*(<advertisement .*</advertisement>).*", "$1"));
			admin.send("<ADDisplay display=\"1\"/>").await("ADDisplay");
		}
	}

	/** the items of the advertisement (in DeptList: ad) element, sorted: the database lists them so, the group's table the other way round. */
	static Set<String> ads(String xml) {
		return new TreeSet<>(Arrays.asList(xml.replaceFirst("(?s).*<ad(?:vertisement)? [^>]*>(.*)</ad(?:vertisement)?>.*", "$1").split("(?<=</item>)")));
	}

	@Test
	public void advertisementsAreReadBackFromTheDatabaseWhenServerXmlIsMissing() throws Exception {
		Set<String> ads;
		try (Client admin = admin()) {
			admin.send("<AddAD duration=\"15\" msg=\"Summer sale\" type=\"0\" seq=\"4\"/>").await("AddAD");
			admin.send("<AddAD duration=\"20\" msg=\"Staff note\" type=\"1\" seq=\"2\"/>").await("AddAD");
			admin.send("<DelAD id=\"" + attr(admin.send("<AddAD duration=\"5\" msg=\"Removed\" type=\"1\" seq=\"3\"/>").await("AddAD"), "id") + "\"/>");
			ads = ads(prefs(admin));
			assertTrue(ads.toString(), ads.toString().contains("duration=\"15\" msg=\"Summer sale\" type=\"0\" link=\"\" seq=\"4\"") && !ads.toString().contains("Removed"));
		}
		server.close();
		Files.delete(home.resolve("etc/groups/default/server.xml"));
		server = ServerProcess.start(home);
		try (Client admin = admin()) {
			assertEquals(ads, ads(prefs(admin)));
			assertEquals(ads, ads(ChatFlowTest.post("<DeptList sid=\"" + attr(ChatFlowTest.post("<ClientInit" + ChatFlowTest.INIT), "sid") + "\"/>")));
		}
	}

	@Test
	public void aGroupSignedInThroughACheckUrlStillAsksItAfterARestart() throws Exception {
		HttpServer site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		site.createContext("/", x -> {
			byte[] answer = (x.getRequestURI().getQuery().equals("u=vera&p=right") ? "0" : "1").getBytes(UTF_8);
			x.sendResponseHeaders(200, answer.length);
			x.getResponseBody().write(answer);
			x.close();
		});
		site.start();
		String none;
		try (Client admin = admin()) {
			none = prefs(admin);
			String url = none.replaceFirst("<integrated-other-database>[^<]*<", "<integrated-other-database>URL<").replaceFirst("<auth-url[^>]*>[^<]*<",
					"<auth-url charset=\"UTF-8\">http://127.0.0.1:" + site.getAddress().getPort() + "/check?u=%username%&amp;p=%password%<");
			assertEquals("0", attr(admin.send("<GroupSetting>" + url + "</GroupSetting>").await("GroupSetting"), "r"));
		}
		server.close();
		server = ServerProcess.start(home);
		try (Client wrong = new Client("ClientInit"); Client right = new Client("ClientInit"); Client admin = admin()) {
			assertEquals("3", attr(wrong.send("<ClientLogin u=\"vera\" p=\"wrong\" tz=\"0\"/>").await("ClientLogin"), "result"));
			assertEquals("0", attr(right.send("<ClientLogin u=\"vera\" p=\"right\" tz=\"0\"/>").await("ClientLogin"), "result"));
			String members = attr(admin.send("<ManagerDepartment a=\"1\" r=\"Members\" mo=\"1\"/>").await("ManagerDepartment"), "id");
			assertEquals("<mail result=\"0\"></mail>", ChatFlowTest.post("<mail sid=\"nobody\" g=\"default\" r=\"" + members + "\" u=\"Ann\" e=\"a@example.org\" s=\"Hi\" m=\"call%20me\"/>").trim());
			assertEquals("0", attr(admin.send("<GroupSetting>" + none + "</GroupSetting>").await("GroupSetting"), "r"));
		} finally {
			site.stop(0);
		}
	}

	@Test
	public void aLiveStatusCharsetIsKeptWhenTheSettingsAreReadFromTheDatabase() throws Exception {
		try (Client admin = admin()) {
			String gbk = prefs(admin).replaceFirst("<live-status-file[^>]*>", "<live-status-file char-set=\"GBK\">");
			assertEquals("0", attr(admin.send("<GroupSetting>" + gbk + "</GroupSetting>").await("GroupSetting"), "r"));
		}
		server.close();
		Files.delete(home.resolve("etc/groups/default/server.xml"));
		server = ServerProcess.start(home);
		try (Client admin = admin()) {
			String kept = prefs(admin);
			assertTrue(kept, kept.contains("<live-status-file char-set=\"GBK\">"));
		}
	}

	@Test
	public void aLiveStatusFileNamedWithoutAFolderIsWrittenInTheWorkingFolder() throws Exception {
		try (Client admin = admin()) {
			String before = prefs(admin);
			String bare = before.replaceFirst("(<live-status-file[^>/]*>)[^<]*<", "$1status.js<");
			assertEquals("0", attr(admin.send("<GroupSetting>" + bare + "</GroupSetting>").await("GroupSetting"), "r"));
			ChatFlowTest.department(admin, "Status");
			assertTrue(Files.exists(home.resolve("status.js")) && Files.readString(home.resolve("status.js")).contains("\"Status\""));
			assertEquals("0", attr(admin.send("<GroupSetting>" + before + "</GroupSetting>").await("GroupSetting"), "r"));
		}
	}

	@Test
	public void deletingASignedInStaffMemberSignsThemOut() throws Exception {
		try (Client admin = admin()) {
			try (Client staff = ChatFlowTest.staffOf(admin, ChatFlowTest.department(admin, "Leaving"), "lena")) {
				staff.send("<del u=\"lena\" s=\"false\"/>").send("<RequestStaffList/>").await("StaffList"); // staff may not delete accounts
				assertEquals("0", attr(admin.send("<del u=\"lena\" s=\"false\"/>").await("del"), "result"));
				assertTrue(staff.isClosedByServer());
			}
			String list = admin.send("<RequestStaffList/>").await("StaffList");
			assertTrue(list, !list.contains("\"lena\""));
		}
	}

	@Test
	public void customizeIsRelayedToTheNamedVisitor() throws Exception {
		try (Client admin = admin(); Client visitor = ChatFlowTest.visitor("vic", ChatFlowTest.department(admin, "Relay"))) {
			assertEquals("0", attr(admin.send("<Customize u=\"vic\" skin=\"blue\"/>").await("Customize"), "r"));
			assertEquals("blue", attr(visitor.await("Customize"), "skin"));
			assertEquals("<Customize u=\"nobody\" r=\"1\"></Customize>", admin.send("<Customize u=\"nobody\"/>").await("Customize"));
		}
	}

	@Test
	public void initLangSendsTheLanguageOfTheType() throws Exception {
		try (Client admin = admin()) {
			String lang = admin.send("<InitLang name=\"fr\" type=\"1\"/>").await("InitLang");
			assertTrue(lang, lang.startsWith("<InitLang><language code=\"en\" name=\"English\"><LOGIN>Sign in</LOGIN><MAIN-ENTRANCE"));
			assertEquals("<InitLang><language code=\"en\" name=\"English\"></language></InitLang>", admin.send("<InitLang name=\"en\" type=\"5\"/>").await("InitLang"));
		}
	}

	@Test
	public void connectionInfoListsDepartmentsAndStaffWithTheirState() throws Exception {
		try (Client admin = admin()) {
			String dept = ChatFlowTest.department(admin, "Info");
			try (Client staff = ChatFlowTest.staffOf(admin, dept, "ivy")) {
				String info = ServerProcess.talk("<LHIF gn=\"default\"/>");
				assertTrue(info, info.contains(" hp=\"" + ServerProcess.TCP + "\"") && info.contains("<d id=\"" + dept + "\" n=\"Info\" st=\"0\">")
						&& info.contains("<u n=\"ivy\" st=\"0\">"));
			}
			assertEquals("<LHIF></LHIF>\0", ServerProcess.talk("<LHIF gn=\"nosuch\"/>"));
		}
	}

	@Test
	public void anAdminChangesPasswordsAndDepartmentsOfAccounts() throws Exception {
		try (Client admin = admin()) {
			String first = ChatFlowTest.department(admin, "First"), second = ChatFlowTest.department(admin, "Second");
			ChatFlowTest.staffOf(admin, first, "carl").close();
			assertEquals("0", attr(admin.send("<changepwd u=\"carl\" s=\"false\" p=\"new\"><d id=\"" + second + "\"/></changepwd>").await("changepwd"), "result"));
			assertEquals("1", attr(ChatFlowTest.staff("carl", "pw").await("StaffLogin"), "result"));
			try (Client carl = ChatFlowTest.staff("carl", "new")) {
				String login = carl.await("StaffLogin");
				assertTrue(login, login.contains("<d id=\"" + second + "\"") && !login.contains("<d id=\"" + first + "\""));
				assertEquals("0", attr(admin.send("<changepwd u=\"carl\" s=\"false\"><d id=\"0\"/></changepwd>").await("changepwd"), "result"));
				assertTrue(carl.isClosedByServer()); // left without a department
			}

			assertEquals("0", attr(admin.send("<aa u=\"ada\" p=\"old\" s=\"true\"/>").await("aa"), "result"));
			assertEquals("0", attr(admin.send("<changepwd u=\"ada\" s=\"true\" p=\"new\"/>").await("changepwd"), "result"));
			try (Client staff = ChatFlowTest.staffOf(admin, first, "cleo")) { // staff may not change or add accounts
				staff.send("<changepwd u=\"ada\" s=\"true\" p=\"taken\"/>").send("<aa u=\"eve\" p=\"pw\" s=\"true\"/>").send("<RequestStaffList/>").await("StaffList");
				assertTrue(StaffCommandsTest.quiet(admin, "aa")); // no account was added
				assertEquals("0", attr(admin.send("<aa u=\"eve\" p=\"pw\" s=\"true\"/>").await("aa"), "result"));
			}
			try (Client ada = new Client("AdminInit")) {
				ada.await("AdminInit");
				assertEquals("ada", attr(ada.send("<AdminLogin u=\"ada\" p=\"new\"/>").await("AdminLogin"), "tname"));
			}
			assertEquals("1", attr(admin.send("<changepwd u=\"nobody\" s=\"false\" p=\"x\"/>").await("changepwd"), "result"));
		}
	}

	@Test
	public void staffSignedInWithADigestChangeTheirOwnPassword() throws Exception {
		try (Client admin = admin()) {
			ChatFlowTest.staffOf(admin, ChatFlowTest.department(admin, "Own"), "olga").close();
			try (Client staff = ChatFlowTest.staff("olga", new com.alsara.core.util.PasswordEncoder().encode("pw", "UTF-8") + "\" md5=\"0")) {
				assertEquals("0", attr(staff.await("StaffLogin"), "result"));
				assertEquals("1", attr(staff.send("<ChangeStaffPwd o=\"wrong\" n=\"new\"/>").await("ChangeStaffPwd"), "result"));
				assertEquals("2", attr(staff.send("<ChangeStaffPwd o=\"pw\" n=\"\"/>").await("ChangeStaffPwd"), "result"));
				assertEquals("0", attr(staff.send("<ChangeStaffPwd o=\"pw\" n=\"new\"/>").await("ChangeStaffPwd"), "result"));
			}
			assertEquals("0", attr(ChatFlowTest.staff("olga", "new").await("StaffLogin"), "result"));
			assertEquals("2", attr(admin.send("<ChangeStaffPwd o=\"secret\" n=\"new\"/>").await("ChangeStaffPwd"), "result"));
		}
	}

	@Test
	public void addBotSetsTheRemoteControlAccountInTheServerSettings() throws Exception {
		try (Client admin = admin()) {
			assertEquals("0", attr(admin.send("<AddBot account=\"bot@example.org\" pwd=\"bp\" lang=\"en\"/>").await("AddBot"), "r"));
			String xml = new String(Files.readAllBytes(home.resolve("etc/lhserver.xml")), UTF_8);
			assertTrue(xml, xml.contains("<remote-controller enable=\"On\">") && xml.contains("<bot account=\"bot@example.org\" password=\"bp\""));
			assertEquals("0", attr(admin.send("<AddBot account=\"\" pwd=\"\" lang=\"en\"/>").await("AddBot"), "r"));
			xml = new String(Files.readAllBytes(home.resolve("etc/lhserver.xml")), UTF_8);
			assertTrue(xml, xml.contains("<remote-controller enable=\"Off\">"));
		}
	}
}
