package unnamed;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.ChatFlowTest.attr;

import java.io.ByteArrayOutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.ChatFlowTest.Client;

/**
 * Department contact: a site's page widget (DC) announces a visitor browsing the site, staff of
 * the department see it and may invite it to chat, over TCP and over HTTP.
 */
public class DepartmentContactTest {
	static final String KEY = " g=\"default\" v=\"5.4\" k=\"XXXX-XXXX-XXXX-XXXX\"";
	static Path home;
	static ServerProcess server;
	static String idleDept;
	/** Widgets of idleDept by unid: their sids, and the TCP ones; "p*" are pinged, "i*" are not. */
	static final Map<String, String> sids = new HashMap<>();
	static final Map<String, Client> widgets = new HashMap<>();
	static Thread pinger;
	/** The reply to an HTTP DC, the first contact after the start. */
	static String first;

	@BeforeClass
	public static void start() throws Exception {
		home = ServerProcess.freshHome();
		Path settings = home.resolve("etc/lhserver.xml");
		String xml = new String(Files.readAllBytes(settings), UTF_8);
		Files.write(settings, xml.replace("</lhserver>", "<super-admin><admin username=\"root\" password=\"secret\"/></super-admin></lhserver>")
				.replace("<user-timeout>300<", "<user-timeout>30<").getBytes(UTF_8));
		server = ServerProcess.start(home);
		first = post("<DC" + KEY + " rid=\"none\" unid=\"first\"/>");
		// widgets for the monitor's time-out, made first so that its first round (60 s) finds them old
		try (Client admin = ChatFlowTest.admin(); Client staff = staffOf(admin, idleDept = ChatFlowTest.department(admin, "Idle"), "ida")) {
			for (String unid : new String[] {"i1", "p1"}) widgets.put(unid, new Client("DC rid=\"" + idleDept + "\" unid=\"" + unid + "\""));
			for (String unid : new String[] {"i2", "p2"}) post("<DC" + KEY + " rid=\"" + idleDept + "\" unid=\"" + unid + "\"/>");
			for (int i = 0; i < 4; i++) {
				String dc = staff.await("AddDC");
				sids.put(attr(dc, "unid"), attr(dc, "sid"));
			}
		}
		pinger = new Thread(() -> {
			try {
				for (;; Thread.sleep(5000)) {
					widgets.get("p1").send("<DCping/>");
					post("<OfflineDCping sid=\"" + sids.get("p2") + "\"/>");
				}
			} catch (Exception e) {
				// stopped
			}
		});
		pinger.setDaemon(true);
		pinger.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		if (pinger != null) pinger.interrupt();
		server.close();
		ServerProcess.delete(home);
	}

	/** A visitor command over HTTP on a raw connection; what came back within a second. */
	static String post(String body) throws Exception {
		try (Socket s = new Socket("127.0.0.1", ServerProcess.HTTP)) {
			byte[] b = body.getBytes(UTF_8);
			s.getOutputStream().write(("POST / HTTP/1.1\r\nHost: 127.0.0.1\r\nContent-Length: " + b.length + "\r\n\r\n").getBytes(UTF_8));
			s.getOutputStream().write(b);
			s.setSoTimeout(1000);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try {
				s.getInputStream().transferTo(out);
			} catch (SocketTimeoutException e) {
				// no more
			}
			String r = out.toString(UTF_8);
			return r.contains("\r\n\r\n") ? r.substring(r.indexOf("\r\n\r\n") + 4) : r;
		}
	}

	/** A staff account of dept, signed in, with the widget list of its sign-in taken. */
	static Client staffOf(Client admin, String dept, String user) throws Exception {
		Client staff = ChatFlowTest.staffOf(admin, dept, user);
		staff.await("ERDC");
		return staff;
	}

	/** A TCP page widget of dept; its replies to DC are left to await. */
	static Client widget(String dept, String unid) throws Exception {
		return new Client("DC rid=\"" + dept + "\" unid=\"" + unid + "\" n=\"Vic\" l=\"fr\" dr=\"1\"");
	}

	@Test
	public void aTcpWidgetIsAnnouncedToTheStaffOfItsDepartmentOnly() throws Exception {
		try (Client admin = ChatFlowTest.admin()) {
			String dept = ChatFlowTest.department(admin, "Sales"), other = ChatFlowTest.department(admin, "Other");
			try (Client staff = staffOf(admin, dept, "sally"); Client outsider = staffOf(admin, other, "otis");
					Client w = widget(dept, "page1")) {
				assertTrue(w.await("initlanguage").contains("<language code=\"en\""));
				assertEquals("<DCStatus s=\"1\"></DCStatus>", w.await("DCStatus"));
				String dc = staff.await("AddDC");
				assertTrue(dc, dc.matches("<AddDC><dc sid=\"[-0-9a-f]{36}\" unid=\"page1\" rid=\"" + dept + "\" n=\"Vic\" ip=\"127.0.0.1\" c=\"\\w+\" l=\"fr\" ref=\"\" s=\"1\"></dc></AddDC>"));
				assertEquals(dc, staff.send("<RequestDC/>").await("AddDC"));
				staff.await("ERDC");
				outsider.send("<RequestDC/>").await("ERDC");
				assertTrue(outsider.got.toString(), outsider.got.stream().noneMatch(m -> m.startsWith("<AddDC")));
			}
		}
	}

	@Test
	public void staffInviteAWidgetToChat() throws Exception {
		try (Client admin = ChatFlowTest.admin()) {
			String dept = ChatFlowTest.department(admin, "Invite");
			try (Client staff = staffOf(admin, dept, "ivan"); Client w = widget(dept, "page2")) {
				String sid = attr(staff.await("AddDC"), "sid");
				staff.send("<InviteDC><dc sid=\"" + sid + "\" msg=\"Can%20I%20help?\"/></InviteDC>");
				String invite = "<InviteDC sid=\"" + sid + "\" staff=\"ivan\" msg=\"Can%20I%20help?\" rid=\"" + dept + "\"></InviteDC>";
				assertEquals(invite, w.await("InviteDC"));
				assertEquals("<HangDC unid=\"page2\"></HangDC>", staff.await("HangDC"));
				assertEquals(invite, staff.await("InviteDC"));
				assertEquals("0", attr(staff.send("<RequestDC/>").await("AddDC"), "s"));
				// a widget that is gone is to be deleted from the staff's list
				assertEquals("<DelDC sid=\"gone\"></DelDC>", staff.send("<InviteDC><dc sid=\"gone\"/></InviteDC>").await("DelDC"));
			}
		}
	}

	@Test
	public void aTcpWidgetsAnswerAndItsLeavingTakeItOffTheStaffList() throws Exception {
		try (Client admin = ChatFlowTest.admin()) {
			String dept = ChatFlowTest.department(admin, "Answer");
			try (Client staff = staffOf(admin, dept, "andy"); Client w = widget(dept, "page3")) {
				String del = "<DelDC sid=\"" + attr(staff.await("AddDC"), "sid") + "\"></DelDC>";
				w.send("<DCAccept/>");
				assertEquals(del, staff.await("DelDC"));
				w.send("<DCDeny/>");
				assertEquals(del, staff.await("DelDC"));
				w.close();
				assertEquals(del, staff.await("DelDC"));
				staff.send("<RequestDC/>").await("ERDC");
				assertTrue(staff.got.toString(), staff.got.stream().noneMatch(m -> m.startsWith("<AddDC")));
			}
		}
	}

	@Test
	public void anHttpWidgetIsAnnouncedPollsForItsInvitationsAndAnswers() throws Exception {
		try (Client admin = ChatFlowTest.admin()) {
			String dept = ChatFlowTest.department(admin, "Web");
			try (Client staff = staffOf(admin, dept, "wes")) {
				assertTrue(first, first.matches("<DCStatus s=\"0\" sid=\"[-0-9a-f]{36}\"></DCStatus>\0"));
				String reply = post("<DC" + KEY + " rid=\"" + dept + "\" unid=\"page4\" ref=\"http://x/\"/>");
				String sid = attr(reply, "sid");
				assertEquals("<DCStatus s=\"1\" sid=\"" + sid + "\"></DCStatus>\0", reply);
				String dc = staff.await("AddDC");
				assertTrue(dc, dc.contains("<dc sid=\"" + sid + "\" unid=\"page4\" rid=\"" + dept + "\" n=\"\" ip=\"127.0.0.1\"") && dc.contains(" ref=\"http://x/\" s=\"1\""));
				assertEquals("", post("<OfflineDCping sid=\"" + sid + "\"/>"));
				String invite = "<InviteDC sid=\"" + sid + "\" staff=\"wes\" msg=\"hi\" rid=\"" + dept + "\"></InviteDC>";
				staff.send("<InviteDC><dc sid=\"" + sid + "\" msg=\"hi\"/></InviteDC>").await("HangDC");
				assertEquals(invite + "\0", post("<OfflineInvited sid=\"" + sid + "\"/>"));
				assertEquals("", post("<OfflineInvited sid=\"" + sid + "\"/>"));
				staff.send("<InviteDC><dc sid=\"" + sid + "\" msg=\"hi\"/><dc sid=\"" + sid + "\" msg=\"hi\"/></InviteDC>").await("HangDC");
				assertEquals("<MultiMsg>" + invite + invite + "</MultiMsg>\0", post("<OfflineInvited sid=\"" + sid + "\"/>"));
				assertEquals("200", HttpTransportTest.request("POST", "/", "<DCAccept sid=\"" + sid + "\"/>")[0]);
				assertEquals("<DelDC sid=\"" + sid + "\"></DelDC>", staff.await("DelDC"));
				assertEquals("200", HttpTransportTest.request("POST", "/", "<DCDeny sid=\"" + sid + "\"/>")[0]);
				assertEquals("<DelDC sid=\"" + sid + "\"></DelDC>", staff.await("DelDC"));
			}
		}
	}

	@Test
	public void aWidgetWithoutGroupOrWithAWrongVersionOrSiteKeyIsRefused() throws Exception {
		assertEquals("<d m=\"2\"></d>\0", ServerProcess.talk("<DC v=\"5.4\" rid=\"1\" unid=\"u\"/>"));
		assertEquals("<d m=\"6\"></d>\0", ServerProcess.talk("<DC g=\"default\" v=\"3.0\" k=\"XXXX-XXXX-XXXX-XXXX\" rid=\"1\" unid=\"u\"/>"));
		assertEquals("<d m=\"7\"></d>\0", ServerProcess.talk("<DC g=\"default\" v=\"5.4\" k=\"WRONG\" rid=\"1\" unid=\"u\"/>"));
		assertEquals("<d m=\"7\"></d>\0", post("<DC g=\"default\" v=\"5.4\" rid=\"1\" unid=\"u\"/>"));
		assertEquals("", post("<OfflineInvited sid=\"nosuch\"/>"));
	}

	@Test
	public void theMonitorDropsWidgetsThatStopPinging() throws Exception {
		Client idle = widgets.get("i1");
		long end = System.currentTimeMillis() + 100000;
		while (!idle.closed && System.currentTimeMillis() < end) idle.read();
		assertEquals("<d m=\"15\"></d>", idle.await("d"));
		try (Client admin = ChatFlowTest.admin(); Client staff = staffOf(admin, idleDept, "ivy")) {
			staff.got.clear();
			staff.send("<RequestDC/>").await("ERDC");
			String list = String.join("", staff.got);
			assertTrue(list, list.contains(sids.get("p1")) && list.contains(sids.get("p2")));
			assertFalse(list, list.contains(sids.get("i1")) || list.contains(sids.get("i2")));
		}
	}
}
