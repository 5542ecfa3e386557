package unnamed;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.ChatFlowTest.admin;
import static unnamed.ChatFlowTest.attr;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.ChatFlowTest.Client;

/**
 * The server with database-mode mysql on a MariaDB server of its own (a free port, a temporary folder),
 * and the group's "mysql" visitor sign-in against a users table there.
 */
public class MysqlTest {
	static final int PORT = ServerProcess.freePort();
	static Path dir, home;
	static Process mariadb;
	static ServerProcess server;

	@BeforeClass
	public static void start() throws Exception {
		dir = Files.createTempDirectory("mariadb");
		String data = "--datadir=" + dir.resolve("data");
		Process install = new ProcessBuilder("mariadb-install-db", "--no-defaults", data, "--user=root",
				"--auth-root-authentication-method=normal", "--skip-test-db").redirectErrorStream(true).redirectOutput(dir.resolve("install.txt").toFile()).start();
		assertEquals(0, install.waitFor());
		mariadb = new ProcessBuilder("mariadbd", "--no-defaults", data, "--port=" + PORT, "--socket=" + dir.resolve("sock"),
				"--bind-address=127.0.0.1", "--user=root").redirectErrorStream(true).redirectOutput(dir.resolve("mariadb.txt").toFile()).start();
		for (int i = 0; ; i++, Thread.sleep(200)) {
			try {
				sql("CREATE DATABASE livehelp", "CREATE DATABASE users", "CREATE USER livehelp IDENTIFIED BY 'livehelp'", "GRANT ALL ON livehelp.* TO livehelp", "GRANT ALL ON users.* TO livehelp",
						"CREATE TABLE users.users (username VARCHAR(64), password VARCHAR(64))", "INSERT INTO users.users VALUES ('vera', 'vpw')");
				break;
			} catch (java.sql.SQLException e) { // not up yet
				if (i > 150) throw e;
			}
		}
		home = ServerProcess.freshHome();
		edit("etc/lhserver.xml", "<database-mode>derby<", "<database-mode>mysql<", "</lhserver>", "<super-admin><admin username=\"root\" password=\"secret\"/></super-admin></lhserver>");
		edit("etc/Mysql.xml", ">localhost<", ">127.0.0.1:" + PORT + "<");
		edit("etc/database/default_Mysql.xml", ">localhost<", ">127.0.0.1:" + PORT + "<", "<database-user>", "<database-user>livehelp", "<database-password>", "<database-password>livehelp");
		server = ServerProcess.start(home);
	}

	@AfterClass
	public static void stop() throws Exception {
		if (server != null) server.close();
		mariadb.destroy();
		if (!mariadb.waitFor(30, java.util.concurrent.TimeUnit.SECONDS)) mariadb.destroyForcibly().waitFor();
		ServerProcess.delete(dir);
		if (home != null) ServerProcess.delete(home);
	}

	static void edit(String file, String... pairs) throws Exception {
		String text = new String(Files.readAllBytes(home.resolve(file)), UTF_8);
		for (int i = 0; i < pairs.length; i += 2) text = text.replace(pairs[i], pairs[i + 1]);
		Files.write(home.resolve(file), text.getBytes(UTF_8));
	}

	/** Runs statements as MariaDB's root; returns the first column of the last one's first row when it is a query. */
	static String sql(String... statements) throws Exception {
		try (Connection c = DriverManager.getConnection("jdbc:mysql://127.0.0.1:" + PORT + "/?user=root"); Statement s = c.createStatement()) {
			String last = null;
			for (String statement : statements) {
				if (s.execute(statement)) {
					ResultSet r = s.getResultSet();
					last = r.next() ? r.getString(1) : null;
				}
			}
			return last;
		}
	}

	@Test
	public void theServerKeepsItsDataInMysqlAndChatsOverIt() throws Exception {
		try (Client admin = admin()) {
			String dept = ChatFlowTest.department(admin, "Sql");
			try (Client staff = ChatFlowTest.staffOf(admin, dept, "mia"); Client v = ChatFlowTest.visitor("", dept)) {
				String sid = v.got.remove(0);
				staff.await("u");
				String tid = attr(staff.send("<Pick u=\"" + sid + "\" r=\"" + dept + "\"/>").await("Pick"), "tid");
				v.send("<ClientTalk msg=\"hello%20staff\"/>");
				assertEquals("hello%20staff", attr(staff.await("ClientTalk"), "msg"));
				staff.send("<StaffTalk r=\"" + dept + "\" client=\"" + sid + "\" msg=\"hi%20visitor\"/>");
				assertEquals("hi%20visitor", attr(v.await("StaffTalk"), "msg"));
				// the StaffTalk is put in the transcript after it is passed on; the staff's next answer comes after that
				staff.send("<Plain sid=\"" + tid + "\"/>").await("Plain");
				v.send("<LogOut/>");
				String plain = null;
				for (int i = 0; i < 50 && plain == null; i++, Thread.sleep(100)) plain = sql("SELECT plain FROM livehelp.transcript WHERE id='" + tid + "'");
				assertTrue(plain, plain.contains("hello+staff") && plain.contains("hi+visitor"));
			}
		}
		assertFalse(Files.exists(home.resolve("database")));
		server.close();
		server = ServerProcess.start(home);
		assertEquals("0", attr(ChatFlowTest.staff("mia", "pw").await("StaffLogin"), "result"));
	}

	@Test
	public void theMysqlSignInTypeChecksTheUsersTable() throws Exception {
		try (Client admin = admin()) {
			String mysql = AdminSettingsTest.prefs(admin).replace("<integrated-other-database>None<", "<integrated-other-database>mysql<");
			assertEquals("0", attr(admin.send("<GroupSetting>" + mysql + "</GroupSetting>").await("GroupSetting"), "r"));
		}
		for (String[] login : new String[][] {{"vpw", "0"}, {"wrong", "3"}}) {
			try (Client v = new Client("ClientInit")) {
				v.await("ClientInit");
				assertEquals(login[1], attr(v.send("<ClientLogin u=\"vera\" p=\"" + login[0] + "\" tz=\"0\"/>").await("ClientLogin"), "result"));
			}
		}
	}
}
