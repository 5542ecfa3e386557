package unnamed;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.ChatFlowTest.attr;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The robot (remote controller) side over TCP: a test connection acts as the robot child process
 * (BI, BL, BLO, S, DS, DMC, MC, LC, BS, BSD) next to an admin (AddBot, BotAction) and a staff
 * member. remote-controller stays Off: the robot's session exists either way; the primary server
 * is set to 127.0.0.1 because only a robot connecting from that exact address is accepted.
 */
public class RobotCommandsTest {
	static final String INIT = " g=\"default\" v=\"5.4\" k=\"XXXX-XXXX-XXXX-XXXX\" ln=\"en\"/>";
	static final String ROOM = " t=\"0\" a=\"bot@x\" msgr=\"boss@x\"";
	static Path home;
	static ServerProcess server;
	static Client admin, staff, bot;
	static String dept, signIn;

	@BeforeClass
	public static void start() throws Exception {
		home = ServerProcess.freshHome();
		Path settings = home.resolve("etc/lhserver.xml");
		String xml = new String(Files.readAllBytes(settings), UTF_8);
		Files.write(settings, xml.replace("ip=\"localhost\"", "ip=\"127.0.0.1\"")
				.replace("</lhserver>", "<super-admin><admin username=\"root\" password=\"secret\"/></super-admin></lhserver>").getBytes(UTF_8));
		server = ServerProcess.start(home);
		admin = admin();
		dept = attr(admin.send("<ManagerDepartment a=\"1\" r=\"Support\"/>").await("ManagerDepartment"), "id");
		admin.send("<aa u=\"sam\" p=\"pw\" s=\"false\"><d id=\"" + dept + "\"/></aa>").await("aa");
		staff = new Client("127.0.0.1").send("<StaffInit" + INIT);
		staff.await("StaffInit");
		assertEquals("0", attr(staff.send("<StaffLogin u=\"sam\" p=\"pw\"/>").await("StaffLogin"), "result"));
		bot = new Client("127.0.0.1");
		signIn = bot.send("<BI/>").await("BL");
		monitors("boss@x");
		bot.await("AM");
	}

	@AfterClass
	public static void stop() throws Exception {
		server.close();
		ServerProcess.delete(home);
	}

	/** A TCP connection from the given local address; replies are taken by name, in any order. */
	static final class Client implements AutoCloseable {
		final Socket socket = new Socket();
		final List<String> got = new ArrayList<>();
		String partial = "";
		boolean closed;

		Client(String from) throws Exception {
			socket.bind(new InetSocketAddress(from, 0));
			socket.connect(new InetSocketAddress("127.0.0.1", ServerProcess.TCP));
			socket.setSoTimeout(100);
		}

		Client send(String message) throws Exception {
			socket.getOutputStream().write((message + "\0").getBytes(UTF_8));
			return this;
		}

		/** The next message named name, or null if none comes within ms. */
		String poll(String name, long ms) throws Exception {
			for (long end = System.currentTimeMillis() + ms;;) {
				for (String m : got)
					if (m.startsWith("<" + name + " ") || m.startsWith("<" + name + ">")) {
						got.remove(m);
						return m;
					}
				if (closed || System.currentTimeMillis() > end) return null;
				byte[] buf = new byte[8192];
				try {
					int n = socket.getInputStream().read(buf);
					if (n < 0) closed = true;
					else partial += new String(buf, 0, n, UTF_8);
				} catch (SocketTimeoutException e) {
					continue;
				}
				for (int i; (i = partial.indexOf('\0')) >= 0; partial = partial.substring(i + 1)) got.add(partial.substring(0, i));
			}
		}

		String await(String name) throws Exception {
			String m = poll(name, 10000);
			if (m == null) throw new AssertionError("no <" + name + "> in " + got + (closed ? " (closed)" : ""));
			return m;
		}

		@Override
		public void close() throws Exception {
			socket.close();
		}
	}

	static Client admin() throws Exception {
		Client a = new Client("127.0.0.1").send("<AdminInit" + INIT);
		a.await("AdminInit");
		assertEquals("0", attr(a.send("<AdminLogin u=\"root\" p=\"secret\"/>").await("AdminLogin"), "result"));
		return a;
	}

	/** The admin sets the group's monitor accounts, which become the robot's rooms. */
	static void monitors(String... names) throws Exception {
		StringBuilder m = new StringBuilder();
		for (String n : names) m.append("<monitor>").append(n).append("</monitor>");
		assertEquals("0", attr(admin.send("<GroupSetting><admin-email>a@example.com</admin-email><enable-guest-login>On</enable-guest-login>"
				+ "<integrated-other-database>None</integrated-other-database><auth-url/><kick-ban-timeout>15</kick-ban-timeout><live-status-file/>"
				+ "<encrypt-message enable=\"Off\"/><record-per-page>25</record-per-page><Modules><flashcom-audio-video audio=\"Off\" video=\"Off\" targetURI=\"\"/></Modules>"
				+ "<rank enable=\"On\"/><dc enable=\"Off\"/><msn-monitor>" + m + "</msn-monitor><max-message-length>512</max-message-length><skype-account/>"
				+ "<advertisement display=\"1\"/><forget-password-url/><default-guest-login>Off</default-guest-login></GroupSetting>").await("GroupSetting"), "r"));
	}

	/** A TCP visitor named name in the department, picked by sam; returns it with its sid as first got. */
	static Client pickedVisitor(String name, String question) throws Exception {
		Client v = new Client("127.0.0.1").send("<ClientInit" + INIT);
		String sid = attr(v.await("ClientInit"), "sid");
		v.send("<ClientLogin u=\"" + name + "\" tz=\"0\"/>").await("ClientLogin");
		v.send("<ClientEnterRoom r=\"" + dept + "\" q=\"" + question + "\" nk=\"" + name + "\"/>").await("ClientEnterRoom");
		while (!sid.equals(attr(staff.await("u"), "sid"))) continue;
		assertEquals("0", attr(staff.send("<Pick u=\"" + sid + "\" r=\"" + dept + "\"/>").await("Pick"), "result"));
		v.await("Pick");
		v.got.add(0, sid);
		return v;
	}

	@Test
	public void onlyOneRobotFromTheServersOwnAddressIsServed() throws Exception {
		assertTrue(signIn, signIn.startsWith("<BL t=\"0\" a=\"\" p=\"\"><language code=\"en\""));
		try (Client stranger = new Client("127.0.0.2"); Client second = new Client("127.0.0.1")) {
			stranger.send("<BI/>");
			assertEquals(null, stranger.poll("BL", 2000));
			assertTrue(stranger.closed);
			assertEquals(null, second.send("<BI/>").poll("BL", 1000)); // queued while the robot is signed in
			assertEquals(null, second.send("<BI/>").poll("BL", 2000)); // a second BI on one connection closes it
			assertTrue(second.closed);
		}
		admin.send("<S" + ROOM + "/>"); // not the robot's connection
		assertEquals(null, admin.poll("S", 1000));
		bot.send("<S t=\"0\" a=\"bot@x\" msgr=\"nobody@x\"/>"); // not one of its rooms
		assertEquals(null, bot.poll("S", 1000));
	}

	/** The robot's state as a newly signed-in admin is told it (BA st). */
	static String robotState() throws Exception {
		try (Client a = new Client("127.0.0.1").send("<AdminInit" + INIT)) {
			a.await("AdminInit");
			return attr(a.send("<AdminLogin u=\"root\" p=\"secret\"/>").await("AdminLogin").replaceAll(".*<BA ", "<BA "), "st");
		}
	}

	@Test
	public void theRobotsSignInStateReachesAdmins() throws Exception {
		bot.send("<BL t=\"0\" a=\"bot@x\" r=\"0\"/>");
		assertEquals("0", attr(admin.await("BL"), "r"));
		assertEquals("1", robotState());
		bot.send("<BL t=\"0\" a=\"bot@x\" r=\"1\"/>");
		assertEquals("1", attr(admin.await("BL"), "r"));
		assertEquals("0", robotState());
		bot.send("<BL t=\"0\" a=\"bot@x\" r=\"0\"/>");
		admin.await("BL");
		bot.send("<BLO t=\"0\" a=\"bot@x\"/>");
		assertEquals("bot@x", attr(admin.await("BLO"), "a"));
		assertEquals("0", robotState());
	}

	@Test
	public void anAdminSignsTheRobotInAndOut() throws Exception {
		admin.send("<BotAction ac=\"0\"/>");
		assertTrue(bot.await("BL").contains("<language code=\"en\""));
		admin.send("<BotAction ac=\"1\"/>");
		assertEquals("0", attr(bot.await("BLO"), "t"));
	}

	@Test
	public void aNewMonitorAccountIsAnnouncedAndItsOnlineStaffListed() throws Exception {
		monitors("boss@x", "boss2@x");
		String am = bot.await("AM");
		assertEquals("boss2@x", attr(am, "msgr"));
		assertEquals("0", attr(am, "r"));
		assertEquals(null, bot.poll("AM", 500)); // boss@x was already known
		assertEquals("sam(Support)", attr(bot.send("<S t=\"0\" a=\"bot@x\" msgr=\"boss2@x\"/>").await("S"), "os"));
	}

	@Test
	public void theRobotFollowsAVisitorsChat() throws Exception {
		try (Client v = pickedVisitor("vic", "a question")) {
			String sid = v.got.remove(0);
			String mc = bot.send("<MC" + ROOM + " mcl=\"nobody\"/>").await("MC");
			assertEquals("1", attr(mc, "r"));
			mc = bot.send("<MC" + ROOM + " mcl=\"vic\"/>").await("MC");
			assertEquals("0", attr(mc, "r"));
			assertEquals("vic", attr(mc, "c"));
			assertTrue(bot.send("<LC" + ROOM + "/>").await("LC").contains("<ClientSession staff=\"sam\" client=\"vic\""));
			v.send("<ClientTalk msg=\"hello\"/>");
			mc = bot.await("MC");
			assertEquals("vic sam hello", attr(mc, "fm") + " " + attr(mc, "to") + " " + attr(mc, "msg"));
			staff.send("<StaffTalk r=\"" + dept + "\" client=\"" + sid + "\" msg=\"hi\"/>");
			mc = bot.await("MC");
			assertEquals("sam vic hi", attr(mc, "fm") + " " + attr(mc, "to") + " " + attr(mc, "msg"));
			String dmc = bot.send("<DMC" + ROOM + "/>").await("DMC");
			assertEquals("0 vic", attr(dmc, "r") + " " + attr(dmc, "c"));
			dmc = bot.send("<DMC" + ROOM + "/>").await("DMC");
			assertEquals("1 ", attr(dmc, "r") + " " + attr(dmc, "c"));
			bot.send("<MC" + ROOM + " mcl=\"vic\"/>").await("MC");
			v.send("<LogOut/>");
			assertEquals("vic", attr(bot.await("MT"), "c"));
		}
	}

	@Test
	public void theRobotSearchesTheChatsInProgress() throws Exception {
		long start = System.currentTimeMillis();
		try (Client v = pickedVisitor("sue", "my refund")) {
			for (String m : new String[] {"one", "two"}) { // the staff's two answers take 3 s in all since the pick
				Thread.sleep(1500);
				staff.send("<StaffTalk r=\"" + dept + "\" client=\"" + v.got.get(0) + "\" msg=\"" + m + "\"/>");
				v.await("StaffTalk");
			}
			long spent = System.currentTimeMillis() - start;
			v.send("<ClientTalk msg=\"about%20my%20refund\"/>");
			while (!"about%20my%20refund".equals(attr(staff.await("ClientTalk"), "msg"))) continue;
			// the talk reaches the staff before every event thread has recorded it: ask again for a while
			String bs = "";
			for (int i = 0; i < 20 && !"1 1".equals(attr(bs, "tc") + " " + attr(bs, "tp")); i++, Thread.sleep(100))
				bs = bot.send("<BS" + ROOM + " s=\"2000-01-01 2100-01-01 refund\" np=\"10\"/>").await("BS");
			assertEquals("1 1", attr(bs, "tc") + " " + attr(bs, "tp"));
			String bsd = bot.send("<BSD" + ROOM + " s=\"2000-01-01 2100-01-01 refund\" p=\"1\" np=\"10\"/>").await("BSD");
			assertEquals("1", attr(bsd, "pg"));
			assertTrue(bsd, bsd.contains("<Search tp=\"1\" pn=\"0\" rp=\"10\"><t ") && bsd.contains(" userid=\"sue\""));
			assertTrue(bsd, attr(bsd, "srt").equals("2") && Long.parseLong(attr(bsd, "srtut")) <= spent);
			assertEquals("1", attr(bot.send("<BS" + ROOM + " s=\"yesterday today\" np=\"10\"/>").await("BS"), "r"));
			assertEquals(null, bot.poll("BS", 1000));
			assertEquals("1", attr(bot.send("<BSD" + ROOM + " s=\"yesterday\" p=\"1\" np=\"10\"/>").await("BSD"), "r"));
			assertEquals(null, bot.poll("BSD", 1000));
			bot.send("<DS" + ROOM + "/>");
			assertEquals(null, bot.poll("DS", 1000));
			String log = new String(Files.readAllBytes(home.resolve("logs/error.log")), UTF_8);
			assertFalse(log, log.contains("catched -- <"));
		}
	}

	static boolean stored;

	/** Once: 22 ended chats that mention "parcel", stored before it returns. */
	static synchronized void storedChats() throws Exception {
		for (int i = 0; !stored && i < 22; i++) {
			try (Client v = pickedVisitor("p" + i, "where")) {
				v.send("<ClientTalk msg=\"lost%20parcel\"/>");
				staff.await("ClientTalk");
				v.send("<LogOut/>");
				staff.await("QuitClient");
			}
		}
		String search = "";
		for (int i = 0; i < 50 && !"22".equals(attr(search, "tp")); i++, Thread.sleep(200))
			search = staff.send("<Search s=\"2000-01-01 2100-01-01 parcel\" p=\"1\"/>").await("Search");
		stored = true;
	}

	static List<String> sids(String reply) {
		List<String> sids = new ArrayList<>();
		for (String t : reply.split("<t ")) if (t.startsWith("sid=")) sids.add(attr(" " + t, "sid"));
		return sids;
	}

	@Test
	public void staffSearchPagesTheStoredChatsNewestFirstWithNoHitTwice() throws Exception {
		storedChats();
		List<String> hits = sids(staff.send("<Search s=\"2000-01-01 2100-01-01 parcel\" p=\"1\"/>").await("Search"));
		String page2 = staff.send("<Search s=\"2000-01-01 2100-01-01 parcel\" p=\"2\"/>").await("Search");
		List<String> second = sids(page2);
		assertEquals(20 + " " + 2, hits.size() + " " + second.size());
		// newest first: the second page holds the two oldest chats
		assertTrue(page2, page2.contains(" userid=\"p0\"") && page2.contains(" userid=\"p1\""));
		hits.addAll(second);
		assertEquals(22, new java.util.HashSet<>(hits).size());
	}

	@Test
	public void theRobotSearchesTheStoredChats() throws Exception {
		storedChats();
		String bs = bot.send("<BS" + ROOM + " s=\"2000-01-01 2100-01-01 parcel\" np=\"10\"/>").await("BS");
		assertEquals("22 3", attr(bs, "tc") + " " + attr(bs, "tp"));
		String lost = bot.send("<BS" + ROOM + " s=\"2000-01-01 2100-01-01 lost parcel\" np=\"10\"/>").await("BS");
		String found = bot.send("<BS" + ROOM + " s=\"2000-01-01 2100-01-01 found parcel\" np=\"10\"/>").await("BS");
		assertEquals("22 0", attr(lost, "tc") + " " + attr(found, "tc"));
		bs = bot.send("<BS" + ROOM + " s=\"2000-01-01 2100-01-01\" np=\"10\"/>").await("BS");
		assertTrue(bs, Integer.parseInt(attr(bs, "tc")) >= 22);
		String bsd = bot.send("<BSD" + ROOM + " s=\"2000-01-01 2100-01-01 parcel\" p=\"3\" np=\"10\"/>").await("BSD");
		assertEquals(bsd, 2, sids(bsd).size());
		assertEquals(0, sids(bot.send("<BSD" + ROOM + " s=\"2000-01-01 2100-01-01 found parcel\" p=\"1\" np=\"10\"/>").await("BSD")).size());
		// newest first: the last page holds the two oldest chats
		assertTrue(bsd, bsd.contains(" userid=\"p0\"") && bsd.contains(" userid=\"p1\""));
	}

	@Test
	public void anAdminSetsANewRobotAccountThatTheRobotThenSignsInWith() throws Exception {
		Path settings = home.resolve("etc/lhserver.xml");
		assertEquals("0", attr(admin.send("<AddBot account=\"\" pwd=\"\" lang=\"en\"/>").await("AddBot"), "r"));
		assertTrue(new String(Files.readAllBytes(settings), UTF_8).contains("<remote-controller enable=\"Off\">"));
		bot.await("BLO");
		assertEquals("0", attr(admin.send("<AddBot account=\"bot2@x\" pwd=\"pw\" lang=\"en\"/>").await("AddBot"), "r"));
		String xml = new String(Files.readAllBytes(settings), UTF_8);
		assertTrue(xml, xml.contains("<remote-controller enable=\"On\">") && xml.contains("account=\"bot2@x\" password=\"pw\""));
		bot.close();
		bot = new Client("127.0.0.1"); // as the restarted robot would
		String bl = bot.send("<BI/>").await("BL");
		assertEquals("bot2@x pw", attr(bl, "a") + " " + attr(bl, "p"));
		monitors("boss@x");
		assertEquals("sam(Support)", attr(bot.send("<S" + ROOM + "/>").await("S"), "os"));
	}
}
