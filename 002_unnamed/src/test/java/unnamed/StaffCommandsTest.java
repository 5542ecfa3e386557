package unnamed;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.ChatFlowTest.attr;
import static unnamed.ChatFlowTest.post;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.ChatFlowTest.Client;

/**
 * The staff and visitor chat commands beside the plain chat of ChatFlowTest (whose connection and
 * sign-in helpers these tests use): entering rooms, staff lists, transfers, monitoring, typing,
 * ratings, closing a visitor, audio/video and file transfer requests, offline mail over TCP, the
 * visitor's transcript over HTTP, private chat, and the tel transcripts (NTT/TTM/TTE/TelPlain).
 * Departments "Desk" and "Other" are served by staff "ann" and "bob"; "root" is the admin.
 */
public class StaffCommandsTest {
	static Path home;
	static ServerProcess server;
	static Client admin, ann, bob;
	static String desk, other;

	@BeforeClass
	public static void start() throws Exception {
		home = ServerProcess.freshHome();
		Path settings = home.resolve("etc/lhserver.xml");
		String xml = new String(Files.readAllBytes(settings), UTF_8);
		Files.write(settings, xml.replace("</lhserver>", "<super-admin><admin username=\"root\" password=\"secret\"/></super-admin></lhserver>")
				.replace("<user-connection-timeout>30<", "<user-connection-timeout>2<").getBytes(UTF_8));
		server = ServerProcess.start(home);
		admin = ChatFlowTest.admin();
		desk = ChatFlowTest.department(admin, "Desk");
		other = ChatFlowTest.department(admin, "Other");
		ann = staffOfBoth("ann");
		bob = staffOfBoth("bob");
	}

	@AfterClass
	public static void stop() throws Exception {
		server.close();
		ServerProcess.delete(home);
	}

	static Client staffOfBoth(String user) throws Exception {
		admin.send("<aa u=\"" + user + "\" p=\"pw\" s=\"false\"><d id=\"" + desk + "\"/><d id=\"" + other + "\"/></aa>").await("aa");
		Client staff = ChatFlowTest.staff(user, "pw");
		assertEquals("0", attr(staff.await("StaffLogin"), "result"));
		return staff;
	}

	/** The next message named name that contains part. */
	static String await(Client c, String name, String part) throws Exception {
		for (String m;;) if ((m = c.await(name)).contains(part)) return m;
	}

	/** A TCP visitor of desk picked by ann; its sid is first in got. */
	static Client picked(String name) throws Exception {
		Client v = ChatFlowTest.visitor(name, desk);
		assertEquals("0", attr(ann.send("<Pick u=\"" + v.got.get(0) + "\" r=\"" + desk + "\"/>").await("Pick"), "result"));
		v.await("Pick");
		return v;
	}

	/** An HTTP visitor of desk picked by ann; returns its sid. */
	static String pickedOverHttp(String name) throws Exception {
		String sid = attr(post("<ClientInit" + ChatFlowTest.INIT), "sid");
		post("<ClientLogin sid=\"" + sid + "\" u=\"" + name + "\" tz=\"0\"/>");
		assertEquals("0", attr(post("<ClientEnterRoom sid=\"" + sid + "\" r=\"" + desk + "\"/>"), "result"));
		assertEquals("0", attr(ann.send("<Pick u=\"" + sid + "\" r=\"" + desk + "\"/>").await("Pick"), "result"));
		return sid;
	}

	/** True when c gets no message named name within half a second. */
	static boolean quiet(Client c, String name) throws Exception {
		for (long end = System.currentTimeMillis() + 500; System.currentTimeMillis() < end;) c.read();
		return c.got.stream().noneMatch(m -> m.startsWith("<" + name + " "));
	}

	@Test
	public void staffEnterARoomAndListTheOtherStaff() throws Exception {
		try (Client carl = staffOfBoth("carl")) {
			assertEquals("<StaffEnterRoom result=\"1\"></StaffEnterRoom>", carl.send("<StaffEnterRoom r=\"999\"/>").await("StaffEnterRoom"));
			assertTrue(carl.send("<StaffEnterRoom r=\"" + desk + "\"/>").await("StaffEnterRoom").startsWith("<StaffEnterRoom result=\"0\"><clients>"));
			String list = carl.send("<RequestStaffList/>").await("StaffList");
			assertTrue(list, list.contains("<staff u=\"bob\"><room id=\"" + desk + "\" n=\"Desk\"></room><room id=\"" + other + "\" n=\"Other\">"));
			assertFalse(list, list.contains("u=\"carl\""));
		}
	}

	@Test
	public void staffTransferAVisitorToOtherStaffOrAnotherDepartment() throws Exception {
		try (Client v = picked("vera")) {
			String sid = v.got.remove(0);
			String transfer = "<TransferStaff client=\"vera\" r=\"" + desk + "\" nr=\"" + other + "\" staff=\"";
			assertEquals("2", attr(ann.send(transfer + "ann\"/>").await("TransferStaff"), "result"));
			assertEquals("1", attr(ann.send(transfer + "nobody\"/>").await("TransferStaff"), "result"));
			v.send("<ClientTalk msg=\"still%20there\"/>").send("<Typing/>"); // a failed transfer leaves the visitor with ann
			await(ann, "ClientTalk", "still%20there");
			await(ann, "Typing", "vera");

			assertEquals("0", attr(ann.send(transfer + "bob\"/>").await("TransferStaff"), "result"));
			String accept = bob.await("AcceptTransfer");
			assertTrue(accept, accept.contains("old_staff=\"ann\"") && accept.contains("m=\"still there\""));
			assertEquals("bob", attr(v.await("TransferStaff"), "staff"));
			assertEquals("1", attr(await(ann, "QuitClient", sid), "kp")); // gone from Desk
			String told = await(admin, "TransferStaff", "olds=\"ann\"");
			assertEquals("bob Other", attr(told, "ns") + " " + attr(told, "rname"));
			v.send("<ClientTalk msg=\"to%20bob\"/>");
			assertEquals("to%20bob", attr(bob.await("ClientTalk"), "msg"));

			bob.send("<TransferStaff client=\"vera\" r=\"" + other + "\" nr=\"" + desk + "\" trn=\"1\"/>");
			assertEquals("Desk", attr(v.await("TransferStaff"), "trn"));
			assertEquals(desk, attr(await(ann, "u", "ts=\"1\""), "r"));
			assertEquals(sid, attr(await(bob, "QuitClient", "kp=\"0\""), "sid")); // gone from Other
		}
	}

	@Test
	public void adminsMonitorAVisitorUntilTheyStopListening() throws Exception {
		try (Client v = ChatFlowTest.visitor("wally", desk)) {
			String sid = v.got.remove(0), start = "<StartMonitor client=\"" + sid + "\" r=\"";
			assertEquals("1", attr(admin.send(start + desk + "\"/>").await("StartMonitor"), "result")); // not picked yet
			assertEquals("1", attr(admin.send(start + "999\"/>").await("StartMonitor"), "result"));
			assertEquals("1", attr(admin.send("<StartMonitor client=\"gone\" r=\"" + desk + "\"/>").await("StartMonitor"), "result"));
			ann.send("<Pick u=\"" + sid + "\" r=\"" + desk + "\"/>").await("Pick");
			v.send("<ClientTalk msg=\"first\"/>").send("<Typing/>");
			await(ann, "Typing", "wally"); // "first" is kept for the history by now
			String monitor = admin.send(start + desk + "\"/>").await("StartMonitor");
			assertTrue(monitor, monitor.contains(" result=\"0\"><ClientTalk msg=\"first\""));
			v.send("<ClientTalk msg=\"second\"/>");
			assertEquals("second", attr(admin.await("ClientTalk"), "msg"));
			admin.send("<CloseListen u=\"wally\"/>").send("<RequestStaffList/>").await("StaffList"); // CloseListen has no reply
			v.send("<ClientTalk msg=\"third\"/>");
			await(ann, "ClientTalk", "third");
			assertTrue(quiet(admin, "ClientTalk"));
		}
	}

	@Test
	public void typingIsShownToTheOtherSide() throws Exception {
		try (Client v = picked("tina")) {
			ann.send("<Typing client=\"" + v.got.remove(0) + "\" r=\"" + desk + "\"/>");
			assertEquals("ann", attr(v.await("Typing"), "staff"));
			v.send("<Typing/>");
			await(ann, "Typing", "client=\"tina\"");
		}
	}

	@Test
	public void visitorsRateTheirStaffOnceOverTcpHttpOrAfterLeaving() throws Exception {
		// names with capitals, as visitors type them
		try (Client v = picked("Rick")) {
			v.send("<Rate r=\"5\"/>");
			String rate = await(admin, "Rate", "client=\"Rick\"");
			assertEquals("ann 5", attr(rate, "staff") + " " + attr(rate, "r"));
			assertEquals("Rick", attr(await(ann, "Rate", "Rick"), "client"));
			v.send("<Rate r=\"1\"/>"); // only the first rating counts
			assertTrue(quiet(admin, "Rate"));
		}
		String sid = pickedOverHttp("Hope");
		assertEquals("", post("<Rate sid=\"" + sid + "\" r=\"4\"/>"));
		assertEquals("4", attr(await(admin, "Rate", "client=\"Hope\""), "r"));

		try (Client v = picked("Lena")) {
			v.send("<LogOut/>");
			assertTrue(v.isClosedByServer());
		}
		post("<offlineRate g=\"default\" client=\"Lena\" nk=\"Lena\" staff=\"ann\" r=\"3\" d=\"" + desk + "\"/>");
		assertEquals("3", attr(await(admin, "Rate", "client=\"Lena\""), "r"));
	}

	@Test
	public void staffCloseAVisitorsChat() throws Exception {
		try (Client v = picked("cody")) {
			ann.send("<CloseClient client=\"" + v.got.remove(0) + "\" r=\"" + desk + "\"/>");
			assertEquals("ann", attr(v.await("CloseClient"), "staff"));
			assertTrue(v.isClosedByServer());
		}
	}

	@Test
	public void audioVideoAndFileTransferRequestsAreRelayed() throws Exception {
		try (Client v = picked("avi")) {
			String sid = v.got.remove(0);
			for (String name : new String[] {"RequestAV", "FT"}) {
				ann.send("<" + name + " sid=\"" + sid + "\" t=\"1\"/>");
				assertEquals("1", attr(v.await(name), "t"));
				v.send("<" + name + " t=\"2\"/>");
				assertEquals(sid, attr(ann.await(name), "sid"));
			}
		}
		String sid = pickedOverHttp("webby");
		post("<RequestAV sid=\"" + sid + "\" t=\"3\"/>");
		assertEquals("3", attr(await(ann, "RequestAV", sid), "t"));
	}

	@Test
	public void everyHttpRequestGetsAResponse() throws Exception {
		String sid = pickedOverHttp("hank");
		assertEquals("200", HttpTransportTest.request("POST", "/", "<ClientTalk sid=\"" + sid + "\" msg=\"hi\"/>")[0]);
		await(ann, "ClientTalk", sid);
		assertEquals("200", HttpTransportTest.request("POST", "/", "<RequestAV sid=\"" + sid + "\" t=\"3\"/>")[0]);
		await(ann, "RequestAV", sid);
		// no reply from the handler: the empty response after the connection's idle time (2 s here)
		String waiting = attr(post("<ClientInit" + ChatFlowTest.INIT), "sid");
		post("<ClientLogin sid=\"" + waiting + "\" u=\"ida\" tz=\"0\"/>");
		post("<ClientEnterRoom sid=\"" + waiting + "\" r=\"" + desk + "\"/>");
		assertEquals("200", HttpTransportTest.request("POST", "/", "<Email sid=\"" + waiting + "\" e=\"i@example.org\"/>")[0]);
		assertEquals("200", HttpTransportTest.request("POST", "/", "<mail sid=\"" + waiting + "\" g=\"default\" r=\"999\" u=\"I\" e=\"i@example.org\" s=\"x\" m=\"y\"/>")[0]);
	}

	@Test
	public void aTcpVisitorLeavesOfflineMail() throws Exception {
		String count = "<GetUnreadOCMCount/>";
		int before = Integer.parseInt(attr(bob.send(count).await("GetUnreadOCMCount"), "count"));
		Client v = new Client("ClientInit");
		v.await("ClientInit");
		v.send("<ClientLogin u=\"olga\" tz=\"0\"/>").await("ClientLogin");
		v.send("<OM g=\"default\" r=\"" + desk + "\" u=\"Olga\" e=\"o@example.org\" s=\"Hi\" m=\"call%20me\"/>");
		assertEquals("<OM result=\"0\"></OM>", v.await("OM"));
		assertTrue(v.isClosedByServer());
		assertEquals(before + 1, Integer.parseInt(attr(bob.send(count).await("GetUnreadOCMCount"), "count")));
	}

	@Test
	public void anHttpVisitorGetsItsTranscript() throws Exception {
		String sid = pickedOverHttp("paula");
		post("<ClientTalk sid=\"" + sid + "\" msg=\"about%20my%20order\"/>");
		await(ann, "ClientTalk", sid);
		String plain = post("<Plain sid=\"" + sid + "\"/>");
		assertTrue(plain, plain.startsWith("<Plain p=\"") && plain.contains("about"));
	}

	@Test
	public void anHttpVisitorAsksForOneStaffMember() throws Exception {
		String sid = attr(post("<ClientInit" + ChatFlowTest.INIT), "sid");
		post("<ClientLogin sid=\"" + sid + "\" u=\"pam\" tz=\"0\"/>");
		assertEquals("0", attr(post("<ClientEnterRoom sid=\"" + sid + "\" staff=\"bob\" dc=\"bob\"/>"), "result"));
		assertEquals("1", attr(await(bob, "u", sid), "as"));
		assertEquals("0", attr(await(bob, "Pick", sid), "result")); // dc: bob picks pam at once
	}

	@Test
	public void telephoneSessionsAreAnnouncedFollowedAndStored() throws Exception {
		ann.send("<NTT tid=\"call1\" tu=\"caller\" type=\"1\" initiative=\"0\"/>");
		assertTrue(attr(await(admin, "NTT", "call1"), "st") != null);
		assertEquals("0", attr(admin.send("<StartMonitor tid=\"call1\"/>").await("StartMonitor"), "result"));
		assertEquals("1", attr(admin.send("<StartMonitor tid=\"nocall\"/>").await("StartMonitor"), "result"));
		ann.send("<TTM tid=\"call1\" fu=\"\" msg=\"hello\" op=\"1\"/>");
		assertEquals("hello", attr(admin.await("TTM"), "msg"));
		ann.send("<TTE tid=\"call1\"/>");
		await(admin, "TTE", "call1");
		String plain = "";
		for (int i = 0; i < 20 && !plain.contains("<tc "); i++, Thread.sleep(100))
			plain = ann.send("<TelPlain tid=\"call1\"/>").await("TelPlain");
		assertTrue(plain, plain.matches("<TelPlain tid=\"call1\"><tc username=\"\" start_time=\"\\d+\" msg=\"hello\" op=\"1\"></tc></TelPlain>"));
	}
}
