package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/**
 * Starts the server as the README does (com.alsara.jchat.LiveHelpServer) in a copy of its home
 * (etc/ and lib/ of the module), and talks to it over TCP as a client does.
 */
final class ServerProcess implements AutoCloseable {
	/** Free ports for this test run, written into the copied etc/lhserver.xml. */
	static final int TCP = freePort(), SECONDARY = freePort(), HTTP = freePort(), DATABASE = freePort();

	final Path home;
	final Process process;
	private final Path log;

	private ServerProcess(Path home) throws Exception {
		this.home = home;
		this.log = home.resolve("out.txt");
		String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
		process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"--add-opens", "java.base/java.lang=ALL-UNNAMED", "-cp", cp, "com.alsara.jchat.LiveHelpServer")
				.directory(home.toFile()).redirectErrorStream(true).redirectOutput(log.toFile()).start();
	}

	static int freePort() {
		try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
			return s.getLocalPort();
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A fresh copy of the server's home, on this run's ports. */
	static Path freshHome() throws Exception {
		Path home = Files.createTempDirectory("server-home");
		for (String dir : new String[] {"etc", "lib"}) {
			Path from = Paths.get(dir).toAbsolutePath();
			try (Stream<Path> files = Files.walk(from)) {
				for (Path p : (Iterable<Path>) files::iterator) {
					Path to = home.resolve(dir).resolve(from.relativize(p).toString());
					if (Files.isDirectory(p)) Files.createDirectories(to);
					else Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
		Path settings = home.resolve("etc/lhserver.xml");
		String xml = new String(Files.readAllBytes(settings), StandardCharsets.UTF_8);
		xml = xml.replace("port=\"8969\"", "port=\"" + TCP + "\"").replace("port=\"8968\"", "port=\"" + SECONDARY + "\"")
				.replace("port=\"8988\"", "port=\"" + HTTP + "\"").replace("port=\"9002\"", "port=\"" + DATABASE + "\"");
		Files.write(settings, xml.getBytes(StandardCharsets.UTF_8));
		return home;
	}

	/** Starts the server in home and waits until it says it has started. */
	static ServerProcess start(Path home) throws Exception {
		ServerProcess server = new ServerProcess(home);
		long end = System.currentTimeMillis() + 90000;
		while (!server.output().contains("has been Started")) {
			if (!server.process.isAlive() || System.currentTimeMillis() > end) {
				String exit = server.process.isAlive() ? "none" : String.valueOf(server.process.exitValue());
				server.close();
				throw new IllegalStateException("server did not start (exit " + exit + "):\n" + server.output());
			}
			Thread.sleep(200);
		}
		return server;
	}

	String output() throws Exception {
		return Files.exists(log) ? new String(Files.readAllBytes(log), StandardCharsets.UTF_8) : "";
	}

	/** Sends each message ended by a 0 byte on one connection; returns all that came back. */
	static String talk(String... messages) throws Exception {
		try (Socket socket = new Socket("127.0.0.1", TCP)) {
			return talk(socket, messages);
		}
	}

	static String talk(Socket socket, String... messages) throws Exception {
		socket.setSoTimeout(1500);
		OutputStream out = socket.getOutputStream();
		InputStream in = socket.getInputStream();
		ByteArrayOutputStream got = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (String m : messages) {
			out.write((m + "\0").getBytes(StandardCharsets.UTF_8));
			out.flush();
			try {
				for (int n; (n = in.read(buf)) > 0;) got.write(buf, 0, n);
			} catch (SocketTimeoutException e) {
				// nothing more for now
			}
		}
		return new String(got.toByteArray(), StandardCharsets.UTF_8);
	}

	@Override
	public void close() throws Exception {
		process.destroy();
		if (!process.waitFor(20, TimeUnit.SECONDS)) process.destroyForcibly().waitFor();
	}

	static void delete(Path home) throws Exception {
		try (Stream<Path> files = Files.walk(home)) {
			files.sorted((a, b) -> b.compareTo(a)).map(Path::toFile).forEach(File::delete);
		}
	}
}
