/*
 * Holds the server's process-wide settings as static fields, fills them from the XML file at
 * configFilePath, and keeps small shared registries of staff sessions and pending client sessions.
 * validateProvider has to run before loadConfiguration, because loadConfiguration reads the
 * provider's version status to decide whether the ServerAPI section applies. loadConfiguration has
 * to run before initLogging and printStartupUrls, since they use adminLogsPath, httpHost and
 * httpPort, and it must see the firstrun file before printStartupUrls deletes it.
 * loadConfiguration also writes defaults back into the XML document for missing sections, starts
 * an embedded database server when configured, and builds the connection pool returned by
 * getConnector. Fatal problems print a message and call System.exit(1).
 */
package com.alsara.jchat;

import com.alsara.core.util.Base64Encoder;
import com.alsara.core.util.CoreService;
import com.alsara.core.util.FileUtil;
import com.alsara.core.util.HtmlEscaper;
import com.alsara.core.util.PasswordEncoder;
import com.alsara.core.util.SmtpMailer;
import com.alsara.core.util.XmlUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.xml.DOMConfigurator;
import org.jdom.Document;
import org.jdom.Element;

import unnamed.AbstractRemoteEndpoint;
import unnamed.AuthSession;
import unnamed.ChunkedStringDecoder;
import unnamed.ClientSession;
import unnamed.CrossDomainPolicy;
import unnamed.DatabaseConfigLoader;
import unnamed.DbPoolFactory;
import unnamed.DerbyServer;
import unnamed.DomainWhitelist;
import unnamed.IpCountryLookup;
import unnamed.JdbcAuthConfig;
import unnamed.KeyValuePair;
import unnamed.MailSender;
import unnamed.DatabaseConfigLoader3;
import unnamed.OdbcDbConfig;
import unnamed.OracleDbConfig;
import unnamed.PathConfig;
import unnamed.PolicyRequestHandler;
import unnamed.PoolConfig;
import unnamed.ProxoolConnector;
import unnamed.ProviderFactory;
import unnamed.DatabaseConfigLoader2;
import unnamed.StaffSession;
import unnamed.ZipDocumentBuilder;

/**
 * A final holder of static settings and helpers; none of its members depend on instance state.
 */
public final class AppConfig {
	/**
	 * Picks extra log appenders in initLogging: 0 adds a console appender that passes only DEBUG,
	 * and 1 adds a daily verbose file. The default 3 matches neither, so only the info and error
	 * files are set up.
	 */
	public static int logMode = 3;
	/**
	 * Names refused by isReservedName, compared without regard to letter case.
	 */
	private static String[] reservedNames = new String[] { "examplesoft", "jdoe",
			"rroe" };

	/**
	 * The defaults in this group are overwritten by loadConfiguration from required children of
	 * the Global element, read as plain integers with no unit conversion here.
	 */
	public static int userTimeout = 300;
	public static int userConnectionTimeout = 30;
	public static int maxConnection = 10000;

	// Primary Server Settings
	public static String primaryHost = "localhost";
	/**
	 * Also passed to the remote-controller StaffSession and used by isAllowedHost, where a value
	 * of "*" is treated as 127.0.0.1.
	 */
	public static int primaryServerPort = 8969;

	// Secondary Server Settings
	public static String secondaryHost = "localhost";
	public static int secondaryPort = 8968;
	/**
	 * True only when the secondary-server element's enable attribute reads "ON" in any letter
	 * case.
	 */
	public static boolean secondaryEnabled = false;

	// Http Server Settings
	public static int httpPort = 8988;
	public static boolean httpEnabled = false;
	public static boolean httpStarted = false;
	/**
	 * When false, printStartupUrls prints only its first line and skips the URL output, the
	 * shortcut files and the firstrun deletion.
	 */
	public static boolean showUrlHint = false;

	// Shared Worker Settings
	public static int messageHandleWorkers = 50;
	public static int listenWorkers = 20;
	public static int statusFlag = 0;
	/**
	 * Replaced by the data-path text of the Global element during loadConfiguration.
	 */
	public static String dataPath = "database";

	public static String ipCountryFileName = "ip-to-country.csv";

	/**
	 * The platform separator used to build every relative path under etc and to normalise
	 * documentRoot and clientPath.
	 */
	public static String fileSeparator = System.getProperty("file.separator");
	private static String lineSeparator = System.getProperty("line.separator");
	public static String osName = System.getProperty("os.name");
	/**
	 * Resolves to etc/lhserver.xml with the platform separator, relative to the working directory;
	 * loadConfiguration both reads and rewrites this file.
	 */
	public static final String configFilePath = new StringBuilder("etc")
			.append(AppConfig.fileSeparator).append("lhserver.xml").toString();
	public static final String groupsPath = new StringBuilder("etc")
			.append(AppConfig.fileSeparator).append("groups").toString();

	public static IpCountryLookup ipCountryLookup;
	/**
	 * Directory for the log files. It defaults to logs and is replaced by admin-logs-path, so
	 * loadConfiguration must run before initLogging for the configured value to take effect.
	 */
	public static String adminLogsPath;
	private static String accessLogName;
	private static String errorLogName;
	private static String verboseLogName;
	/**
	 * Stays empty unless the ServerAPI section is enabled and has an auth-password child.
	 */
	public static String serverApiPassword;
	/**
	 * Filled from the allow-access-from ip entries; it stays empty when the ServerAPI section is
	 * absent or disabled.
	 */
	public static ArrayList<InetAddress> allowedIps;
	/**
	 * The parsed configuration tree that loadConfiguration edits in place and saves back to
	 * configFilePath.
	 */
	public static Document configDocument = null;
	public static CoreService coreService;
	public static SmtpMailer mailSender;
	public static PasswordEncoder passwordEncoder = new PasswordEncoder();
	/**
	 * Whole hours in the range -12..13, after the clamping done in loadConfiguration.
	 */
	public static int timeZoneOffset;
	public static String timeZoneId;
	/**
	 * Normalised to the platform separator when non-empty; an empty string means no client path
	 * was configured.
	 */
	private static String clientPath ;
	/**
	 * Once loadConfiguration reads a non-empty value, it always ends with "/".
	 */
	private static String clientUrl ;
	/**
	 * Remains 0 when the max-connections-per-ip element is absent.
	 */
	public static int maxConnectionsPerIp;

	/**
	 * Defaults to ../client. loadConfiguration normalises any configured value and writes the
	 * result back into the attribute.
	 */
	public static String documentRoot ;
	public static DomainWhitelist domainWhitelist;
	/**
	 * Read from the maxUPLoadSize attribute. The default 200 is written into the file when that
	 * attribute is missing; the unit is not fixed here.
	 */
	public static int maxUploadSize ;
	public static int httpMessageHandleWorkers ;
	public static String httpHost ;
	public static int httpListenWorkers ;
	/**
	 * Set only after the pool's testConnection succeeds, so it stays null until loadConfiguration
	 * gets that far.
	 */
	private static ProxoolConnector connector;
	/**
	 * Collects every domain from cross-domain-policy; buildPolicy runs once, after all of them are
	 * added.
	 */
	private static CrossDomainPolicy crossDomainPolicy;
	public static MailSender mailDispatcher;
	/**
	 * Copy-on-write, so that toStaffArray snapshots can be scanned while other threads add
	 * sessions.
	 */
	public static CopyOnWriteArrayList<StaffSession> staffSessions;
	/**
	 * Client sessions waiting for a staff session. pollPendingSession takes from the head, so
	 * sessions leave in the order addPendingSession added them.
	 */
	private static CopyOnWriteArrayList<ClientSession> pendingSessions;

	/**
	 * Set from the remote-controller language element, and left empty when that section is absent.
	 */
	public static String language;

	public static final String javaClassPath;
	public static final String javaHome;
	/**
	 * Set by loadConfiguration: true when the first three letters of os.name are "win" in any
	 * case, as in "Windows".
	 */
	public static boolean isWindows;
	public static long startupTime;
	public static boolean remoteControllerEnabled;

	// Red5 Media Server Settings
	public static String red5Application;
	/**
	 * The defaults in this group are written into a new red5-media-server element when the file
	 * lacks one. The auxiliary fields are not read from the file by loadConfiguration.
	 */
	public static boolean rtmpEnabled;
	public static String rtmpHost;
	public static int rtmpPort;
	public static boolean auxiliaryEnabled;
	public static String auxiliaryHost;
	public static int auxiliaryPort;
	public static int rtmpListenWorkers;
	public static int rtmpMessageHandleWorkers;
	public static int auxiliaryListenWorkers;
	public static int auxiliaryMessageHandleWorkers;
	/**
	 * Taken from the minmemory and maxmemory attributes; their unit is not defined here.
	 */
	public static int minMemory;
	public static int maxMemory;
	public static String defaultBindAddress;

	/**
	 * Address of the embedded database server. The defaults match the database-server element that
	 * is written when the file has none.
	 */
	private static String databaseHost;
	private static int databaseServerPort;
	private static boolean databaseServerEnabled;
	/**
	 * Pattern with minute precision and a 24-hour clock.
	 */
	public static final SimpleDateFormat dateFormat;
	/**
	 * Set by validateProvider. loadConfiguration calls getVersionInfo on it, so it must be set
	 * before then.
	 */
	public static PathConfig provider;

	/**
	 * Fixed byte data that validateProvider passes to Base64Encoder.decode and prints; each array
	 * is tied to one provider status or one banner line.
	 */
	private static final byte[] versionSuffixBytes;
	private static byte[] statusMinusTwoBytes;
	private static byte[] statusMinusFourBytes;
	private static byte[] statusMinusThreeBytes;
	private static byte[] failureBytes;
	private static final byte[] headerBytes;
	private static final byte[] footerBytes;
	private static final byte[] zipTitleBytes;
	private static final byte[] detailBytes;
	private static final byte[] chunkTitleBytes;
	private static final byte[] policyTitleBytes;
	private static final byte[] authTitleBytes;

	static {
		// Runs once at class load, after the field initialisers above it and before the
		// superAdmins initialiser at the bottom of the class. None of these steps touch
		// superAdmins.
		staffSessions = new CopyOnWriteArrayList();
		pendingSessions = new CopyOnWriteArrayList();
		new CopyOnWriteArrayList();
		isWindows = false;
		startupTime = 0L;
		language = "";
		javaClassPath = System.getProperty("java.class.path");
		javaHome = System.getProperty("java.home");
		dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

		new StringBuilder("groups").append(fileSeparator).append("update")
				.toString();
		adminLogsPath = "logs";
		accessLogName = "access.log";
		errorLogName = "error.log";
		verboseLogName = "verbose.log";
		serverApiPassword = "";

		// Only filled by the ServerAPI branch of loadConfiguration.
		allowedIps = new ArrayList();
		coreService = new CoreService();
		timeZoneOffset = 0;
		timeZoneId = "GMT";

		clientPath = "";
		clientUrl = "";
		maxConnectionsPerIp = 0;

		// Builds ..\client on Windows and ../client elsewhere.
		documentRoot = new StringBuilder("..").append(
				fileSeparator).append("client").toString();

		domainWhitelist = new DomainWhitelist();
		maxUploadSize = 200;
		httpMessageHandleWorkers = 10;
		httpHost = "localhost";
		httpListenWorkers = 20;
		crossDomainPolicy = new CrossDomainPolicy();

		remoteControllerEnabled = false;
		red5Application = "123livehelp";
		rtmpEnabled = true;
		rtmpHost = "*";
		rtmpPort = 1935;
		auxiliaryEnabled = false;
		auxiliaryHost = "*";
		auxiliaryPort = 8088;
		rtmpListenWorkers = 5;
		rtmpMessageHandleWorkers = 10;
		auxiliaryListenWorkers = 5;
		auxiliaryMessageHandleWorkers = 10;
		minMemory = 8;
		maxMemory = 8;
		defaultBindAddress = "*";
		databaseHost = "localhost";
		databaseServerPort = 9002;
		databaseServerEnabled = true;

		provider = null;

		versionSuffixBytes = new byte[] { 80, 75, 3, 4, 20, 0, 8, 0, 8, 0,
				9, 85, -98, 63, 0, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 0, 0, 1, 0, 0, 0,
				48, -45, 72, 42, -51, -52, 73, 81, 48, 50,
				48, 4, 34, 3, 19, 77, 0, 80, 75, 7,
				8, 72, -117, 100, -15, 16, 0, 0, 0, 16,
				0, 0, 0 };
		statusMinusTwoBytes = new byte[] { 80, 75, 3, 4, 20, 0, 8, 0, 8, 0,
				-99, -115, 39, 56, 0, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 0, 0, 1, 0, 0, 0,
				48, -13, -51, 44, 46, -50, -52, 75, 87, -56,
				-55, 76, 78, -51, 43, 78, 85, 72, -53, -52,
				73, -43, 81, 40, -56, 73, 77, 4, 114, -110,
				-13, -13, 74, 18, -109, 75, 96, -110, 14, -122,
				70, -58, 105, 57, -119, -59, 25, -55, 25, -119,
				37, 122, -55, -7, -71, -118, 0, 80, 75, 7,
				8, 98, 37, -4, -90, 56, 0, 0, 0, 62,
				0, 0, 0 };
		statusMinusFourBytes = new byte[] { 80, 75, 3, 4, 20, 0, 8, 0, 8, 0,
				69, 84, 123, 57, 0, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 0, 0, 1, 0, 0, 0,
				48, 115, -83, 40, -56, 44, 74, 77, 81, -56,
				-55, 76, 78, -51, 43, 78, 85, 72, -53, -52,
				73, -43, 81, 40, -56, 73, 77, 4, 114, -110,
				-13, -13, 74, 18, -109, 75, 96, -110, 14, -122,
				70, -58, 105, 57, -119, -59, 25, -55, 25, -119,
				37, 122, -55, -7, -71, -118, 0, 80, 75, 7,
				8, 46, 20, 97, 11, 56, 0, 0, 0, 62,
				0, 0, 0 };
		statusMinusThreeBytes = new byte[] { 80, 75, 3, 4, 20, 0, 8, 0, 8, 0,
				118, 84, 123, 57, 0, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 0, 0, 1, 0, 0, 0,
				48, 53, -52, -63, 9, -61, 48, 12, 70, -31,
				85, -2, -34, 75, -95, -19, 2, 25, 34, 11,
				8, 85, -58, 6, -59, 50, -110, -110, -48, -19,
				-29, 75, 110, -17, -14, -67, -75, -74, -128, 54,
				-106, 30, -126, -103, -35, 18, -92, 106, -89, -4,
				16, 73, -98, -5, 64, 113, -37, -16, -73, -35,
				17, -30, -121, 56, -38, 120, 98, -88, -48, 36,
				108, 61, -119, -13, 94, 44, -17, -49, -73, 40,
				69, -27, 74, -7, 98, -37, 30, 23, 80, 75,
				7, 8, 6, 62, -14, 123, 87, 0, 0, 0,
				97, 0, 0, 0 };
		failureBytes = new byte[] { 80, 75, 3, 4, 20, 0, 8, 0, 8, 0,
				61, -116, 15, 55, 0, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 0, 0, 1, 0, 0, 0,
				48, -13, -52, 43, 75, -52, -55, 76, 81, -56,
				-55, 76, 78, -51, 43, 78, 85, -56, 78, -83,
				-44, 81, 72, 75, -52, -52, 73, 77, 81, 40,
				-55, 87, 40, 46, 73, 44, 42, 1, 0, 80,
				75, 7, 8, 34, 106, -115, 53, 38, 0, 0,
				0, 36, 0, 0, 0 };
		headerBytes = new byte[] { 80, 75, 3, 4, 20, 0, 8, 0, 8, 0,
				-94, 76, 85, 59, 0, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 0, 0, 1, 0, 0, 0,
				48, -29, -46, 5, 2, 91, 91, 5, 93, 59,
				8, 84, 40, 47, 47, -41, 51, 52, 50, -50,
				-55, 44, 75, -51, 72, -51, 41, -48, 75, -50,
				-49, 85, -80, -47, 5, 67, 5, 91, 91, -112,
				106, 93, 0, 80, 75, 7, 8, -48, 69, 58,
				-74, 42, 0, 0, 0, 52, 0, 0, 0 };
		footerBytes = new byte[] { 80, 75, 3, 4, 20, 0, 8, 0, 8, 0,
				-70, 76, 85, 59, 0, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 0, 0, 1, 0, 0, 0,
				48, -45, -43, -43, -43, -75, -75, 85, -48, -75,
				-125, 64, -123, -14, -14, 114, 61, 67, 35, -29,
				-100, -52, -78, -44, -116, -44, -100, 2, -67, -28,
				-4, 92, 5, 27, 93, 48, 84, -80, -75, -43,
				5, 1, 0, 80, 75, 7, 8, 2, 11, 31,
				121, 42, 0, 0, 0, 51, 0, 0, 0 };
		zipTitleBytes = new byte[] { 80, 75, 3, 4, 20, 0, 8, 0, 8, 0,
				28, 117, 51, 60, 0, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 0, 0, 1, 0, 0, 0,
				48, 83, 8, -55, -56, 44, 86, 0, -94, -108,
				-44, -36, 124, -123, -78, -44, -94, -30, -52, -4,
				60, -123, -4, 52, 5, 67, 35, 99, 5, -97,
				-52, -78, 84, 5, -113, -44, -100, 2, -123, -32,
				-44, 34, -96, -100, 2, 0, 80, 75, 7, 8,
				12, 116, -12, -100, 45, 0, 0, 0, 46, 0,
				0, 0 };
		detailBytes = new byte[] { 80, 75, 3, 4, 20, 0, 8, 0, 8, 0,
				98, 107, 78, 59, 0, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 0, 0, 1, 0, 0, 0,
				48, 83, 112, 79, 45, 81, 40, -55, 72, 85,
				72, 43, -51, -55, 81, 40, 75, 45, 42, -50,
				-52, -49, -77, 82, -56, 40, 41, 41, -80, -46,
				-41, 47, 47, 47, -41, 51, 52, 50, -50, -55,
				44, 75, -51, 72, -51, 41, -48, 75, -50, -49,
				-43, 79, 42, -83, -44, -53, 40, -55, -51, 1,
				0, 80, 75, 7, 8, 102, -87, 85, 107, 60,
				0, 0, 0, 58, 0, 0, 0 };
		chunkTitleBytes = new byte[] { 80, 75, 3, 4, 20, 0, 8, 0, 8, 0,
				18, 104, 52, 60, 0, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 0, 0, 1, 0, 0, 0,
				48, 83, 8, -55, -56, 44, 86, 0, -94, -76,
				-94, -44, 84, -123, -78, -44, -94, -30, -52, -4,
				60, -123, -4, 52, 5, 67, 35, 99, 5, -97,
				-52, -78, 84, 5, -113, -44, -100, 2, -123, -32,
				-44, 34, -96, -100, 2, 0, 80, 75, 7, 8,
				-34, -111, -74, -121, 45, 0, 0, 0, 46, 0,
				0, 0 };
		policyTitleBytes = new byte[] { 80, 75, 3, 4, 20, 0, 8, 0, 8, 0,
				-68, -127, 78, 59, 0, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 0, 0, 1, 0, 0, 0,
				48, 11, -55, -56, 44, 86, 0, -94, -108, -44,
				-36, 124, -123, -78, -44, -94, -30, -52, -4, 60,
				-123, -4, 52, 5, 67, 35, 99, 5, -97, -52,
				-78, 84, 5, -113, -44, -100, 2, -123, -32, -44,
				34, -96, 28, 0, 80, 75, 7, 8, -26, 98,
				37, -60, 43, 0, 0, 0, 44, 0, 0, 0 };
		authTitleBytes = new byte[] { 80, 75, 3, 4, 20, 0, 8, 0, 8, 0,
				-90, 115, 79, 59, 0, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 0, 0, 1, 0, 0, 0,
				48, 83, 8, -55, -56, 44, 86, 0, -94, -30,
				-110, -60, -68, -108, -60, -94, 20, -123, -78, -44,
				-94, -30, -52, -4, 60, -123, -4, 52, 5, 67,
				35, 99, 5, -97, -52, -78, 84, 5, -113, -44,
				-100, 2, -123, -32, -44, 34, -96, -100, 2, 0,
				80, 75, 7, 8, 108, 61, -84, 110, 49, 0,
				0, 0, 50, 0, 0, 0 };
	}

	/**
	 * Creates the provider through ProviderFactory and turns its execute status into either a
	 * process exit or a printed banner. Status -2, -4 and -3 each print their own decoded message
	 * and exit with 1. Status -1 calls reset first, then prints the failure message and exits. Any
	 * other status falls through to the type check below.
	 */
	public static void validateProvider() {
		provider = ProviderFactory.createProvider();
		int status = provider.execute();
		if (status == -2) {
			System.out.println(Base64Encoder.decode(statusMinusTwoBytes));
			System.exit(1);
		} else if (status == -4) {
			System.out.println(Base64Encoder.decode(statusMinusFourBytes));
			System.exit(1);
		} else if (status == -3) {
			System.out.println(Base64Encoder.decode(statusMinusThreeBytes));
			System.exit(1);
		} else if (status == -1) {
			provider.reset();
			System.out.println(Base64Encoder.decode(failureBytes));
			System.exit(1);
		}
		// Only these four provider types let startup continue. Each prints the header, a title
		// line with version 5.4 and the suffix, and the footer; all but AuthSession also print the
		// detail line. Any other type is reset and ends the process the same way as status -1.
		if (provider instanceof ZipDocumentBuilder) {
			System.out.println(Base64Encoder.decode(headerBytes));
			System.out.println(Base64Encoder.decode(zipTitleBytes) + " " + "5.4"
					+ " " + Base64Encoder.decode(versionSuffixBytes));
			System.out.println(Base64Encoder.decode(detailBytes));
			System.out.println(Base64Encoder.decode(footerBytes));
		} else if (provider instanceof ChunkedStringDecoder) {
			System.out.println(Base64Encoder.decode(headerBytes));
			System.out.println(Base64Encoder.decode(chunkTitleBytes) + " "
					+ "5.4" + " " + Base64Encoder.decode(versionSuffixBytes));
			System.out.println(Base64Encoder.decode(detailBytes));
			System.out.println(Base64Encoder.decode(footerBytes));
		} else if (provider instanceof PolicyRequestHandler) {
			System.out.println(Base64Encoder.decode(headerBytes));
			System.out.println(Base64Encoder.decode(policyTitleBytes) + " "
					+ "5.4" + " " + Base64Encoder.decode(versionSuffixBytes));
			System.out.println(Base64Encoder.decode(detailBytes));
			System.out.println(Base64Encoder.decode(footerBytes));
		} else if (provider instanceof AuthSession) {
			System.out.println(Base64Encoder.decode(headerBytes));
			System.out.println(Base64Encoder.decode(authTitleBytes) + " "
					+ "5.4" + " " + Base64Encoder.decode(versionSuffixBytes));
			System.out.println(Base64Encoder.decode(footerBytes));
		} else {
			provider.reset();
			System.out.println(Base64Encoder.decode(failureBytes));
			System.exit(1);
		}
	}

	/**
	 * Reads the sections of the config document in a fixed order into the static fields, and adds
	 * any missing optional element with default values. Some additions save at once; others set
	 * isModified and rely on the single save at the end. Any exception that escapes reaches the
	 * outer catch, which prints the message and exits with 1. This includes a NullPointerException
	 * from a missing required element or attribute and a NumberFormatException from non-numeric
	 * text.
	 */
	public static void loadConfiguration() {
		String osName = System.getProperty("os.name");
		isWindows = osName.substring(0, 3).equalsIgnoreCase("win");
		try {
			// Set by the later branches that add defaults; a true value triggers one final save.
			boolean isModified = false;
			File file = new File(configFilePath);
			configDocument = XmlUtil.load(file);
			Element rootElement = configDocument.getRootElement();
			Element connectionElement = rootElement.getChild("Connection");
			// The primary-server, secondary-server and http-server elements and their ip, port and
			// enable attributes are required.
			primaryHost = connectionElement.getChild("primary-server")
					.getAttribute("ip").getValue();
			primaryServerPort = Integer.parseInt(connectionElement.getChild(
					"primary-server").getAttribute("port").getValue());

			secondaryHost = connectionElement.getChild("secondary-server")
					.getAttribute("ip").getValue();
			secondaryPort = Integer.parseInt(connectionElement.getChild(
					"secondary-server").getAttribute("port").getValue());
			secondaryEnabled = connectionElement.getChild("secondary-server")
					.getAttribute("enable").getValue().toUpperCase()
					.equals("ON");

			httpHost = connectionElement.getChild("http-server").getAttribute(
					"ip").getValue();
			httpPort = Integer.parseInt(connectionElement.getChild(
					"http-server").getAttribute("port").getValue());
			httpEnabled = connectionElement.getChild("http-server")
					.getAttribute("enable").getValue().toUpperCase().equals(
							"ON");

			// On Windows, "C:/web/client/" becomes "C:\web\client"; on other systems, backslashes
			// become slashes instead. A blank value falls back to ../client. The result is then
			// written back into the attribute, and a missing attribute is added with the current
			// default.
			if (connectionElement.getChild("http-server").getAttribute(
					"documentRoot") != null) {
				documentRoot = connectionElement.getChild("http-server")
						.getAttribute("documentRoot").getValue();

				if (!documentRoot.trim().equals("")) {
					if (fileSeparator.equals("\\")) {
						documentRoot = documentRoot.replaceAll("/", "\\\\");
					} else {
						documentRoot = documentRoot.replaceAll("\\\\", "/");
					}
					// Removes a single trailing separator; only one is dropped, so "a//" becomes
					// "a/". The length is at least 1 here because the trimmed value is non-empty.
					if (documentRoot.substring(documentRoot.length() - 1)
							.equals(fileSeparator)) {
						documentRoot = documentRoot.substring(0, documentRoot
								.length() - 1);
					}
				} else {
					documentRoot = new StringBuilder("..").append(
							fileSeparator).append("client").toString();
				}
				connectionElement.getChild("http-server").getAttribute(
						"documentRoot").setValue(documentRoot);
			} else {
				connectionElement.getChild("http-server").setAttribute(
						"documentRoot", documentRoot);
			}

			if (connectionElement.getChild("http-server").getAttribute(
					"maxUPLoadSize") != null) {
				maxUploadSize = Integer.parseInt(connectionElement.getChild(
						"http-server").getAttribute("maxUPLoadSize").getValue());
			} else {
				connectionElement.getChild("http-server").setAttribute(
						"maxUPLoadSize", new StringBuilder(String
								.valueOf(maxUploadSize)).toString());
			}

			// Saves unconditionally, so the documentRoot and maxUPLoadSize changes reach disk even
			// when nothing else changes.
			XmlUtil.save(configDocument, configFilePath);

			// Each child of cross-domain-policy needs a domain attribute; a missing one aborts
			// startup through the outer catch.
			Element crossDomainElement = connectionElement
					.getChild("cross-domain-policy");
			List crossDomains = crossDomainElement.getChildren();
			for (int i = 0; i < crossDomains.size(); i++) {
				Element validDomainElement = (Element) crossDomains.get(i);
				String validDomain = validDomainElement.getAttribute("domain")
						.getValue();
				crossDomainPolicy.addAllowedDomain(validDomain);
			}
			crossDomainPolicy.buildPolicy();

			Element globalElement = rootElement.getChild("Global");
			messageHandleWorkers = Integer.parseInt(globalElement.getChild(
					"message-handle-workers").getText());
			listenWorkers = Integer.parseInt(globalElement.getChild("listen-workers")
					.getText());

			// When http-listen-workers is missing, the current default of 20 is added to Global
			// and the file is saved immediately. The same happens with http-message-handle-workers
			// below.
			if (globalElement.getChild("http-listen-workers") != null) {
				httpListenWorkers = Integer.parseInt(globalElement
						.getChild("http-listen-workers").getText());
			} else {
				Element httpListen = new Element("http-listen-workers");
				httpListen.setText(new StringBuilder(String.valueOf(httpListenWorkers))
						.toString());
				globalElement.addContent(httpListen);
				XmlUtil.save(configDocument, configFilePath);
			}

			if (globalElement.getChild("http-message-handle-workers") != null) {
				httpMessageHandleWorkers = Integer.parseInt(globalElement
						.getChild("http-message-handle-workers").getText());

			} else {
				Element httpMessageHandle = new Element(
						"http-message-handle-workers");
				httpMessageHandle.setText(new StringBuilder(String.valueOf(
						httpMessageHandleWorkers)).toString());
				globalElement.addContent(httpMessageHandle);
				XmlUtil.save(configDocument, configFilePath);
			}

			// These five Global children are required, and the three numeric ones must parse as
			// integers.
			AppConfig.maxConnection = Integer.parseInt(globalElement.getChild("max-connection").getText());
			userTimeout = Integer.parseInt(globalElement.getChild("user-timeout").getText());
			userConnectionTimeout = Integer.parseInt(globalElement.getChild("user-connection-timeout").getText());
			dataPath = globalElement.getChild("data-path").getText();
			adminLogsPath = globalElement.getChild("admin-logs-path").getText();

			if (globalElement.getChild("max-connections-per-ip") != null) {
				maxConnectionsPerIp = Integer.parseInt(
						globalElement.getChild("max-connections-per-ip")
								.getText());
			}

			// Runs only when a time-zone element exists. On a first run, marked by a firstrun file
			// in the working directory, the hour comes from the JVM default zone's raw offset
			// using integer division. For example, +5:30 (19800000 ms) gives 5, and -3:30 gives
			// -3. Otherwise the hour is the element's text. The hour is then clamped to -12..13.
			if (globalElement.getChild("time-zone") != null) {
				File firstRunFile = new File("firstrun");
				int timeZoneHour = 0;
				if (firstRunFile.exists()) {
					TimeZone defaultTimeZone = TimeZone.getDefault();
					timeZoneHour = defaultTimeZone.getRawOffset() / 3600000;
				} else {
					timeZoneHour = Integer.parseInt(globalElement
							.getChild("time-zone").getText());
				}
				if (timeZoneHour < -12) {
					timeZoneHour = -12;
				} else if (timeZoneHour > 13) {
					timeZoneHour = 13;
				}

				// Builds a GMT offset ID: -5 gives "GMT-5", because the minus sign comes from the
				// number itself; 8 gives "GMT+8"; and 0 stays "GMT". The ID becomes the JVM
				// default zone for the rest of the process.
				String timeZoneId = "GMT";
				if (timeZoneHour < 0) {
					timeZoneId = new StringBuilder(String.valueOf(timeZoneId))
							.append(timeZoneHour).toString();
				} else if (timeZoneHour > 0) {
					timeZoneId = new StringBuilder(String.valueOf(timeZoneId))
							.append("+").append(timeZoneHour).toString();
				}
				TimeZone.setDefault(TimeZone.getTimeZone(timeZoneId));
				System.out.println(new StringBuilder("Set System Timezone ")
						.append(timeZoneId).toString());
				// Qualified because the local variable of the same name hides the field.
				AppConfig.timeZoneId = timeZoneId;
				timeZoneOffset = timeZoneHour;
				// The detected hour is written back, so later starts read it from the file. The
				// firstrun file itself is removed later by printStartupUrls.
				if (firstRunFile.exists()) {
					globalElement.getChild("time-zone").setText(
							new StringBuilder(String.valueOf(timeZoneHour))
									.toString());
					XmlUtil.save(configDocument, configFilePath);
				}
			}

			// When database-server is absent, an element with enable On, localhost and 9002 is
			// added. Because these match the field defaults, the embedded server still starts in
			// derby or default mode.
			if (globalElement.getChild("database-server") != null) {
				Element databaseServerElement = globalElement
						.getChild("database-server");
				databaseHost = databaseServerElement.getAttribute("ip")
						.getValue();
				databaseServerPort = Integer.parseInt(databaseServerElement
						.getAttribute("port").getValue());
				databaseServerEnabled = databaseServerElement.getAttribute(
						"enable").getValue().equalsIgnoreCase("on");
			} else {
				Element defaultDbServerElement = new Element("database-server");
				defaultDbServerElement.setAttribute("enable", "On");
				defaultDbServerElement.setAttribute("ip", "localhost");
				defaultDbServerElement.setAttribute("port", "9002");
				globalElement.addContent(defaultDbServerElement);
				isModified = true;
			}
			// Without a database-mode element, the mode is derby.
			String dbMode = "derby";
			if (globalElement.getChild("database-mode") != null) {
				dbMode = globalElement.getChild("database-mode")
						.getText();
			}
			// The embedded server starts only when it is enabled and the mode is derby or default.
			// A start failure prints the host and port and exits.
			if ((databaseServerEnabled)
					&& ((dbMode.equalsIgnoreCase("derby")) || (dbMode
							.equalsIgnoreCase("default")))) {
				String host = databaseHost;
				int port = databaseServerPort;
				try {
					AbstractRemoteEndpoint derbyServer = new DerbyServer();
					derbyServer.setHost(host);
					derbyServer.setPort(port);
					derbyServer.start();
					String message = new StringBuilder(
							"Starting the derby database server on: ").append(
							derbyServer.getRemoteAddress().toString())
							.toString();

					System.out.println(message);
				} catch (Exception e) {
					System.out.println(new StringBuilder(
							"Derby database server started failed: ").append(e)
							.append(" ").append(host).append(" ").append(port)
							.toString());
					System.exit(1);
				}
			}

			// Each recognised mode, matched regardless of case, picks its own loader and its own
			// file under etc. Any other text, including "default", uses the loader for Derby.xml.
			PoolConfig configer = null;
			if (dbMode.equalsIgnoreCase("mysql")) {
				configer = new DatabaseConfigLoader3();
				configer.setConfigFile(new StringBuilder("etc").append(
						fileSeparator).append("Mysql.xml").toString());
			} else if (dbMode.equalsIgnoreCase("oracle")) {
				configer = new OracleDbConfig();
				configer.setConfigFile(new StringBuilder("etc").append(
						fileSeparator).append("Oracle.xml").toString());
			} else if (dbMode.equalsIgnoreCase("common")) {
				configer = new JdbcAuthConfig();
				configer.setConfigFile(new StringBuilder("etc").append(
						fileSeparator).append("CommonDB.xml").toString());
			} else if (dbMode.equalsIgnoreCase("odbc")) {
				configer = new OdbcDbConfig();
				configer.setConfigFile(new StringBuilder("etc").append(
						fileSeparator).append("ODBC.xml").toString());
			} else if (dbMode.equalsIgnoreCase("derby")) {
				configer = new DatabaseConfigLoader();
				configer.setConfigFile(new StringBuilder("etc").append(
						fileSeparator).append("Derby.xml").toString());
			} else if (dbMode.equalsIgnoreCase("sqlserver")) {
				configer = new DatabaseConfigLoader2();
				configer.setConfigFile(new StringBuilder("etc").append(
						fileSeparator).append("SQLServer.xml").toString());
			} else {
				configer = new DatabaseConfigLoader();
				configer.setConfigFile(new StringBuilder("etc").append(
						fileSeparator).append("Derby.xml").toString());
			}

			// Every loader reads its settings under the livehelp root. A load failure exits before
			// any pool is built.
			configer.setRootPath("livehelp");
			try {
				configer.loadConfig();
			} catch (Exception e) {
				System.out
						.println("Initialize server database setting error, server Started failed");
				System.exit(1);
			}
			// The pool is stored in connector only when a test connection succeeds; otherwise
			// startup ends with exit code 1.
			ProxoolConnector pooledConnector = DbPoolFactory
					.createPool(configer);
			if (pooledConnector.testConnection()) {
				connector = pooledConnector;
			} else {
				System.out
						.println("Initialize server database error, server Started failed");

				System.exit(1);
			}

			// More than one bot child stops startup. With exactly one, the loop leaves bot
			// pointing at that element.
			Element remoteController = rootElement
					.getChild("remote-controller");
			if (remoteController != null) {
				remoteControllerEnabled = remoteController.getAttributeValue(
						"enable").equalsIgnoreCase("on");
				List bots = remoteController.getChildren("bot");
				Element bot = null;
				if (bots.size() <= 1) {
					for (Iterator iter = bots.iterator(); iter.hasNext();) {
						bot = (Element) iter.next();
					}
				} else {
					System.out
							.println(new StringBuilder(
									"Load Server Configure File ").append(
									AppConfig.configFilePath).append(" Error: ")
									.append("you only can set one msn bot.")
									.toString());
					System.out.println("Server Started failed");
					System.exit(1);
				}
				// The bot becomes a StaffSession of type 0 with id "1", pointed at the primary
				// server address, and is added to staffSessions. It takes the oldest pending
				// client session, but only if that session reports connected. A polled session
				// that is not connected is not put back in the queue.
				int botType = 0;
				String botId = String.valueOf(1);

				String account = bot.getAttribute("account").getValue();
				String password = bot.getAttribute("password").getValue();
				StaffSession staffSession = new StaffSession(botId, botType,
						account, password, primaryHost, primaryServerPort,
						remoteControllerEnabled);

				staffSessions.add(staffSession);
				ClientSession connection = pollPendingSession();
				if ((connection != null) && (connection.isConnected())) {
					staffSession.setConnection(connection);
				}

				// The remote-controller element must have a language child carrying a value
				// attribute.
				Element languageElement = remoteController
						.getChild("language");
				language = languageElement.getAttributeValue("value");
			} else {
				// A missing section is added, disabled, with an empty bot account and password and
				// language "en", and is saved at the end through isModified.
				remoteController = new Element("remote-controller");
				remoteController.setAttribute("enable", "Off");
				Element botElement = new Element("bot");
				botElement.setAttribute("account", "");
				botElement.setAttribute("password", "");

				Element languageElement = new Element("language");
				languageElement.setAttribute("value", "en");

				remoteController.addContent(botElement);
				remoteController.addContent(languageElement);
				rootElement.addContent(remoteController);
				isModified = true;
			}

			// When present, this section needs the application, minmemory and maxmemory
			// attributes, an rtmp-server child, and both worker-count children.
			Element red5MediaServer = rootElement.getChild("red5-media-server");
			if (red5MediaServer != null) {
				red5Application = red5MediaServer.getAttribute("application")
						.getValue();
				minMemory = Integer.parseInt(red5MediaServer.getAttribute(
						"minmemory").getValue());
				maxMemory = Integer.parseInt(red5MediaServer.getAttribute(
						"maxmemory").getValue());

				Element rtmpServer = red5MediaServer.getChild("rtmp-server");
				rtmpHost = rtmpServer.getAttribute("ip").getValue();
				rtmpPort = Integer.parseInt(rtmpServer.getAttribute("port")
						.getValue());
				rtmpEnabled = rtmpServer.getAttribute("enable").getValue()
						.equalsIgnoreCase("on");

				rtmpListenWorkers = Integer.parseInt(red5MediaServer.getChild(
						"rtmp-listen-workers").getText());
				rtmpMessageHandleWorkers = Integer.parseInt(red5MediaServer
						.getChild("rtmp-message-handle-workers").getText());
			} else {
				// A missing section is built from the current field defaults, so the file then
				// reflects the values the server is already using.
				red5MediaServer = new Element("red5-media-server");

				red5MediaServer.setAttribute("application", red5Application);
				red5MediaServer.setAttribute("minmemory", new StringBuilder(
						String.valueOf(minMemory)).toString());
				red5MediaServer.setAttribute("maxmemory", new StringBuilder(
						String.valueOf(maxMemory)).toString());
				Element rtmpServer = new Element("rtmp-server");
				rtmpServer.setAttribute("ip", rtmpHost);
				rtmpServer.setAttribute("port", new StringBuilder(String
						.valueOf(rtmpPort)).toString());
				rtmpServer.setAttribute("enable", rtmpEnabled ? "On" : "Off");
				Element rtmpListen = new Element("rtmp-listen-workers");
				rtmpListen.setText(new StringBuilder(String
						.valueOf(rtmpListenWorkers)).toString());

				Element rtmpMessageHandle = new Element(
						"rtmp-message-handle-workers");
				rtmpMessageHandle.setText(new StringBuilder(String
						.valueOf(rtmpMessageHandleWorkers)).toString());
				red5MediaServer.addContent(rtmpServer);
				red5MediaServer.addContent(rtmpMessageHandle);
				red5MediaServer.addContent(rtmpListen);

				rootElement.addContent(red5MediaServer);
				isModified = true;
			}

			// The ServerAPI section is processed only when the provider's version status is 3.
			// Otherwise serverApiPassword stays empty and allowedIps stays empty.
			if (provider.getVersionInfo().getStatus() == 3) {
				Element serverApi = rootElement.getChild("ServerAPI");
				if (serverApi != null) {
					boolean enable = serverApi.getAttribute("enable")
							.getValue().toUpperCase().equals("ON");
					// When ServerAPI is disabled, none of its children are read; missing children
					// are added only when it is enabled.
					if (enable) {
						Element authPassword = serverApi
								.getChild("auth-password");
						if (authPassword != null) {
							serverApiPassword = authPassword.getText();
						} else {
							Element authPasswd = new Element("auth-password");
							authPasswd.setText("mypwd");
							serverApi.addContent(authPasswd);
							isModified = true;
						}

						Element allowAccessFrom = serverApi
								.getChild("allow-access-from");
						if (allowAccessFrom != null) {
							List<Element> ipElements = allowAccessFrom
									.getChildren("ip");
							// Each ip text is resolved with InetAddress.getByName, which accepts
							// host names too. One that cannot be resolved stops startup with exit
							// code 1.
							for (int i = 0; i < ipElements.size(); i++) {
								Element ipElement = ipElements.get(i);
								String ipAddress = ipElement.getText();
								try {
									InetAddress ip = InetAddress
											.getByName(ipAddress);
									allowedIps.add(ip);
								} catch (UnknownHostException e) {
									System.out
											.println("Error: Please setup a correct ip address in <allow-ip> tag.");

									System.exit(1);
								}
							}
						} else {
							Element allowAccessFromElement = new Element(
									"allow-access-from");
							Element ipAddressElement = new Element("ip");
							ipAddressElement.setText("127.0.0.1");
							allowAccessFromElement.addContent(ipAddressElement);
							serverApi.addContent(allowAccessFromElement);
							isModified = true;
						}

						Element clientPathElement = serverApi
								.getChild("client-path");
						// A non-empty client-path is normalised to the platform separator and
						// written back, which marks the document modified even when nothing
						// changed. A missing element is added with the value "html".
						if (clientPathElement != null) {
							clientPath = clientPathElement.getText();
							if (!clientPath.equals("")) {
								if (fileSeparator.equals("\\")) {
									clientPath = clientPath.replaceAll("/",
											"\\\\");
									clientPathElement.setText(clientPath);
									isModified = true;
								} else {
									clientPath = clientPath.replaceAll("\\\\",
											"/");
									clientPathElement.setText(clientPath);
									isModified = true;
								}
							}
						} else {
							Element clientPathElementNew = new Element(
									"client-path");
							clientPathElementNew.setText("html");
							serverApi.addContent(clientPathElementNew);
							isModified = true;
						}

						Element clientUrlElement = serverApi
								.getChild("client-url");
						if (clientUrlElement != null) {
							clientUrl = clientUrlElement.getText();
							if (!clientUrl.equals("")) {
								if (!clientUrl.substring(clientUrl.length() - 1)
										.equals("/")) {
									clientUrl = new StringBuilder(
											String.valueOf(clientUrl)).append(
											"/").toString();
									clientUrlElement.setText(clientUrl);
									isModified = true;
								}
							}
						} else {
							// A missing client-url is added as an empty element, which leaves
							// clientUrl as an empty string.
							Element clientUrlElementNew = new Element(
									"client-url");
							serverApi.addContent(clientUrlElementNew);
							isModified = true;
						}
					}

				} else {
					Element serverApiElement = new Element("ServerAPI");
					serverApiElement.setAttribute("enable", "Off");
					Element apiAuthPasswordElement = new Element(
							"auth-password");
					apiAuthPasswordElement.setText("mypwd");
					Element allowAccessFromElement = new Element(
							"allow-access-from");
					Element defaultIpElement = new Element("ip");
					defaultIpElement.setText("127.0.0.1");
					allowAccessFromElement.addContent(defaultIpElement);

					Element clientUrlElement = new Element("client-url");
					Element clientPathElement = new Element("client-path");
					clientPathElement.setText("html");
					serverApiElement.addContent(apiAuthPasswordElement);
					serverApiElement.addContent(allowAccessFromElement);
					serverApiElement.addContent(clientUrlElement);
					serverApiElement.addContent(clientPathElement);
					rootElement.addContent(serverApiElement);

					XmlUtil.save(configDocument, configFilePath);
				}

			}

			// The SMTP host, port, auth-user and auth-password children are required, and the port
			// must be an integer.
			Element smtpServerElement = rootElement
					.getChild("Mail-smtp-server");
			String smtpHost = smtpServerElement.getChild("host").getText();
			int smtpPort = Integer.parseInt(smtpServerElement.getChild("port")
					.getText());
			String authUser = smtpServerElement.getChild("auth-user").getText();
			String authPass = smtpServerElement.getChild("auth-password")
					.getText();
			boolean ssl = false;
			// ssl is optional. When it is absent, an "Off" element is added and SSL stays
			// disabled.
			if (smtpServerElement.getChild("ssl") != null) {
				ssl = smtpServerElement.getChild("ssl").getText()
						.equalsIgnoreCase("on");
			} else {
				Element sslElement = new Element("ssl");
				sslElement.setText("Off");
				smtpServerElement.addContent(sslElement);
				isModified = true;
			}

			mailSender = new SmtpMailer(smtpHost, smtpPort,
					authUser, authPass, ssl);
			// Each super-admin child needs username and password attributes. The pairs are
			// appended to superAdmins in file order, and the list is never cleared here.
			Element superAdminElement = rootElement.getChild("super-admin");
			if (superAdminElement != null) {
				List adminElements = superAdminElement.getChildren();
				for (Iterator iter = adminElements.iterator(); iter.hasNext();) {
					Element element = (Element) iter.next();
					KeyValuePair superAdmin = new KeyValuePair(element.getAttribute(
							"username").getValue(), element.getAttribute(
							"password").getValue());

					superAdmins.add(superAdmin);
				}
			}

			// Covers every addition that set isModified rather than saving on its own.
			if (isModified)
				XmlUtil.save(configDocument, configFilePath);
		} catch (Exception e) {
			// Reports the exception message only, then ends the process.
			System.out.println(new StringBuilder("Load Server Configure File ")
					.append(AppConfig.configFilePath).append(" Error: ").append(
							e.getMessage()).toString());
			System.out.println("Server Started failed");
			System.exit(1);
		}
	}

	/**
	 * Moves etc/language into etc/groups/default/lang. It then copies the three transcript
	 * templates from etc/groups to etc, seeds etc/groups/default with any template it lacks, and
	 * finally deletes the etc/groups originals. Any exception along the way prints one generic
	 * line and skips the remaining steps.
	 */
	public static void initTemplateFiles() {
		String defaultAdminTemplateFile = new StringBuilder("etc").append(
				fileSeparator)
				.append("groups").append(fileSeparator).append("admin_transcript.vm")
				.toString();
		String defaultStaffTemplateFile = new StringBuilder("etc").append(
				fileSeparator)
				.append("groups").append(fileSeparator).append("staff_transcript.vm")
				.toString();
		String defaultVisitorTemplateFile = new StringBuilder("etc").append(
				fileSeparator).append("groups").append(fileSeparator).append(
				"visitor_transcript.vm").toString();

		String languageDir = new StringBuilder("etc").append(fileSeparator)
				.append("language").toString();
		String defaultLanguageDir = new StringBuilder("etc").append(
				fileSeparator)
				.append("groups").append(fileSeparator).append("default").append(
						fileSeparator).append("lang").toString();
		try {
			File sourceLanguageDir = new File(languageDir);
			new File(defaultLanguageDir);
			// The language directory is copied and then deleted, so this move happens at most
			// once.
			if (sourceLanguageDir.exists() && sourceLanguageDir.isDirectory()) {
				FileUtil.copyDirectory(languageDir, defaultLanguageDir);

				FileUtil.deleteDirectory(languageDir);
			}

			FileUtil.copyFile(defaultAdminTemplateFile, new StringBuilder("etc")
					.append(fileSeparator).append("admin_transcript.vm").toString());

			FileUtil.copyFile(defaultStaffTemplateFile, new StringBuilder("etc")
					.append(fileSeparator).append("staff_transcript.vm").toString());
			FileUtil.copyFile(defaultVisitorTemplateFile, new StringBuilder("etc")
					.append(fileSeparator).append("visitor_transcript.vm").toString());

			File adminTemplateFile = new File(new StringBuilder("etc")
					.append(fileSeparator).append("groups").append(fileSeparator).append(
							"default").append(fileSeparator).append(
							"admin_transcript.vm").toString());
			// Existing templates in the default group are kept; only missing ones are copied in.
			if (!adminTemplateFile.exists()) {
				FileUtil.copyFile(defaultAdminTemplateFile,
						new StringBuilder("etc").append(fileSeparator).append("groups")
								.append(fileSeparator).append("default").append(fileSeparator)
								.append("admin_transcript.vm").toString());
			}
			File staffTemplateFile = new File(new StringBuilder(
					"etc").append(fileSeparator).append("groups").append(fileSeparator).append("default")
					.append(fileSeparator)
					.append("staff_transcript.vm").toString());
			if (!staffTemplateFile.exists()) {
				FileUtil.copyFile(defaultStaffTemplateFile,
						new StringBuilder("etc").append(fileSeparator)
								.append("groups").append(fileSeparator).append("default").append(
										fileSeparator).append("staff_transcript.vm")
								.toString());
			}
			File visitorTemplateFile = new File(new StringBuilder(
					"etc").append(fileSeparator).append("groups").append(fileSeparator).append("default")
					.append(fileSeparator).append("visitor_transcript.vm")
					.toString());
			if (!visitorTemplateFile.exists()) {
				FileUtil.copyFile(defaultVisitorTemplateFile, new StringBuilder(
						"etc").append(fileSeparator).append("groups").append(fileSeparator).append("default")
						.append(fileSeparator).append("visitor_transcript.vm")
						.toString());
			}

			// After these deletions, the etc/groups source templates no longer exist for a later
			// call.
			FileUtil.deleteFile(defaultAdminTemplateFile);
			FileUtil.deleteFile(defaultStaffTemplateFile);
			FileUtil.deleteFile(defaultVisitorTemplateFile);
		} catch (Exception e) {
			System.out.println("Init File Position error");
		}
	}

	/**
	 * Makes sure the log directory exists and is writable, exiting with 1 if not. It then builds a
	 * log4j XML configuration in memory and applies it with DOMConfigurator.
	 */
	public static void initLogging() {
		File logPath = new File(adminLogsPath);
		if (logPath.exists()) {
			boolean writable = logPath.canWrite();
			if (!writable) {
				System.out.println(new StringBuilder("Fatal Error: Log path: ")
						.append(adminLogsPath).append(" can't write").toString());

				System.exit(1);
			}
		} else if (!logPath.mkdir()) {
			System.out.println(new StringBuilder("Fatal Error: Data path: ")
					.append(adminLogsPath).append(" can't create").toString());

			System.exit(1);
		}

		String accessLog = new StringBuilder(String.valueOf(adminLogsPath))
				.append(fileSeparator).append(accessLogName).toString();
		String errorLog = new StringBuilder(String.valueOf(adminLogsPath))
				.append(fileSeparator).append(errorLogName).toString();
		String verboseLog = new StringBuilder(String.valueOf(adminLogsPath))
				.append(fileSeparator).append(verboseLogName).toString();
		try {
			// The paths go into XML attributes, escaped, with forward slashes, which Java file
			// APIs accept on every platform.
			verboseLog = HtmlEscaper.escape(verboseLog.replace('\\', '/'));

			accessLog = HtmlEscaper.escape(accessLog.replace('\\', '/'));

			errorLog = HtmlEscaper.escape(errorLog.replace('\\', '/'));
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory
					.newInstance();
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			StringBuffer xmlStr = new StringBuffer();
			xmlStr.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			xmlStr
					.append("<log4j:configuration xmlns:log4j=\"http://jakarta.apache.org/log4j/\">");
			// The console appender has a level-range filter from DEBUG to DEBUG, so it shows only
			// DEBUG events.
			if (logMode == 0) {
				xmlStr
						.append("<appender name=\"stdout\" class=\"org.apache.log4j.ConsoleAppender\">");

				xmlStr
						.append("<layout class=\"org.apache.log4j.PatternLayout\">");
				xmlStr
						.append("<param name=\"ConversionPattern\" value=\"%d{yyyy-MM-dd hh:mm:ss,SSS a z} %-5p - %m%n\"/>");

				xmlStr.append("</layout>");
				xmlStr
						.append("<filter class=\"org.apache.log4j.varia.LevelRangeFilter\">");
				xmlStr.append("<param name=\"LevelMin\" value=\"DEBUG\"/>");
				xmlStr.append("<param name=\"LevelMax\" value=\"DEBUG\"/>");
				xmlStr.append("</filter>");
				xmlStr.append("</appender>");
			}

			// The verbose file rolls daily. Its DatePattern suffix uses an unpadded day of the
			// month.
			if (logMode == 1) {
				xmlStr
						.append("<appender name=\"Verbose\" class=\"org.apache.log4j.DailyRollingFileAppender\">");

				xmlStr
						.append("<layout class=\"org.apache.log4j.PatternLayout\">");
				xmlStr
						.append("<param name=\"ConversionPattern\" value=\"%d{yyyy-MM-dd hh:mm:ss,SSS a z} %-5p - %m%n\"/>");

				xmlStr.append("</layout>");
				xmlStr
						.append(new StringBuilder("<param name=\"File\" value=\"")
								.append(verboseLog).append("\"/>").toString());
				xmlStr.append("<param name=\"DatePattern\" value=\"'.'yyyy-MM-d\"/>");
				xmlStr.append("</appender>");
			}

			// The min and max of the level-range filter are both INFO, so this file receives only
			// INFO events.
			xmlStr
					.append("<appender name=\"AInfo\" class=\"org.apache.log4j.DailyRollingFileAppender\">");

			xmlStr
					.append("<layout class=\"org.apache.log4j.PatternLayout\">");
			xmlStr
					.append("<param name=\"ConversionPattern\" value=\"%d{yyyy-MM-dd hh:mm:ss,SSS a z} %-5p - %m%n\"/>");

			xmlStr.append("</layout>");
			xmlStr.append(new StringBuilder("<param name=\"File\" value=\"")
					.append(accessLog).append("\"/>").toString());
			xmlStr.append("<param name=\"DatePattern\" value=\"'.'yyyy-MM-d\"/>");
			xmlStr
					.append("<filter class=\"org.apache.log4j.varia.LevelRangeFilter\">");
			xmlStr.append("<param name=\"LevelMin\" value=\"INFO\"/>");
			xmlStr.append("<param name=\"LevelMax\" value=\"INFO\"/>");
			xmlStr.append("</filter>");
			xmlStr.append("</appender>");

			// This file receives only ERROR events, because both filter bounds are ERROR.
			xmlStr
					.append("<appender name=\"AError\" class=\"org.apache.log4j.DailyRollingFileAppender\">");

			xmlStr
					.append("<layout class=\"org.apache.log4j.PatternLayout\">");
			xmlStr
					.append("<param name=\"ConversionPattern\" value=\"%d{yyyy-MM-dd hh:mm:ss,SSS a z} %-5p - %m%n\"/>");

			xmlStr.append("</layout>");
			xmlStr.append(new StringBuilder("<param name=\"File\" value=\"")
					.append(errorLog).append("\"/>").toString());
			xmlStr.append("<param name=\"DatePattern\" value=\"'.'yyyy-MM-d\"/>");
			xmlStr
					.append("<filter class=\"org.apache.log4j.varia.LevelRangeFilter\">");
			xmlStr.append("<param name=\"LevelMin\" value=\"ERROR\"/>");
			xmlStr.append("<param name=\"LevelMax\" value=\"ERROR\"/>");
			xmlStr.append("</filter>");
			xmlStr.append("</appender>");
			// The root logger passes all levels; the appender filters decide what is written
			// where.
			xmlStr.append("<root>");
			xmlStr.append("<priority value=\"ALL\"/>");
			if (logMode == 0) {
				xmlStr.append("<appender-ref ref=\"stdout\"/>");
			}
			if (logMode == 1) {
				xmlStr.append("<appender-ref ref=\"Verbose\"/>");
			}
			xmlStr.append("<appender-ref ref=\"AInfo\"/>");
			xmlStr.append("<appender-ref ref=\"AError\"/>");
			xmlStr.append("</root>");
			xmlStr.append("</log4j:configuration>");
			org.w3c.dom.Document document = dBuilder
					.parse(new ByteArrayInputStream(xmlStr.toString()
							.getBytes("UTF-8")));
			// If building or parsing the XML throws, the error is printed and log4j is left
			// unconfigured.
			DOMConfigurator.configure(document.getDocumentElement());
		} catch (Exception exception) {
			System.out.println("Init log error: " + exception);
		}
	}

	/**
	 * Prints the start line and, when showUrlHint is set, a test URL built from the HTTP settings.
	 * On Windows during a first run, it also writes four Internet shortcut files. It then deletes
	 * the firstrun marker that loadConfiguration relies on.
	 */
	public static void printStartupUrls() {
		System.out.println("123 Live Help Server has been Started!");
		if (showUrlHint) {
			String hostName = "localhost";
			// "*" is resolved to the local host's address; if that lookup fails, "localhost" is
			// used.
			if (httpHost.equals("*")) {
				try {
					hostName = InetAddress.getLocalHost().getHostAddress();
				} catch (UnknownHostException e) {
				}
			} else {
				hostName = httpHost;
			}

			String osName = System.getProperty("os.name");
			boolean isWindows = osName.substring(0, 3).equalsIgnoreCase("win");

			String url = isWindows ? new StringBuilder("http://").append(
					hostName).toString()
					: "http://<your_server_ip_address>";
			if (httpPort != 80) {
				url = new StringBuilder(String.valueOf(url)).append(":").append(
						httpPort).toString();
			}
			if (isWindows) {
				PrintWriter out = null;
				File firstRunFlag = new File("firstrun");
				if ((firstRunFlag.exists()) && (firstRunFlag.canWrite())) {
					try {
						// Each shortcut holds "[InternetShortcut]", a line separator, then "URL="
						// and the url. The page path is appended to that whole text, so for
						// example admin.url ends with the url plus "/admin.html".
						String urlShortLink = new StringBuilder(
								String.valueOf("[InternetShortcut]")).append(
								lineSeparator).toString();

						urlShortLink = new StringBuilder(String
								.valueOf(urlShortLink)).append("URL=").append(
								url).toString();

						out = new PrintWriter(new FileOutputStream("index.url",
								false));
						out.println(urlShortLink);
						out.close();

						out = new PrintWriter(new FileOutputStream(
								"admin.url", false));
						out.println(new StringBuilder(String
								.valueOf(urlShortLink)).append("/admin.html")
								.toString());
						out.close();

						out = new PrintWriter(new FileOutputStream(
								"client.url", false));
						out.println(new StringBuilder(String
								.valueOf(urlShortLink)).append("/client.html")
								.toString());
						out.close();

						out = new PrintWriter(new FileOutputStream(
								"staff.url", false));
						out.println(new StringBuilder(String
								.valueOf(urlShortLink)).append("/staff.html")
								.toString());
						out.close();
					} catch (Exception exception) {
					}
				}
			}
			// Deleted only when writable. A marker that cannot be written stays, so the next start
			// is treated as a first run again.
			File firstRunFlag = new File("firstrun");
			if ((firstRunFlag.exists()) && (firstRunFlag.canWrite())) {
				firstRunFlag.delete();
			}
			System.out.println(new StringBuilder("You can open this url to test: ")
					.append(url).toString());
			if (!isWindows)
				System.out
						.println("Replace <your_server_ip_address> with the real one");
		}
	}

	/**
	 * Returns true on the first case-insensitive match. A null userName matches nothing, because
	 * equalsIgnoreCase(null) is false.
	 */
	public static boolean isReservedName(String userName) {
		for (int i = 0; i < reservedNames.length; i++) {
			if (reservedNames[i].equalsIgnoreCase(userName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Null until loadConfiguration has built a pool that passed its connection test.
	 */
	public static ProxoolConnector getConnector() {
		return connector;
	}

	public static CrossDomainPolicy getCrossDomainPolicy() {
		return crossDomainPolicy;
	}

	public static void addPendingSession(ClientSession session) {
		pendingSessions.add(session);
	}

	/**
	 * A fixed array copied from the current state of staffSessions, so later additions do not
	 * affect a scan already in progress.
	 */
	private static StaffSession[] toStaffArray() {
		return staffSessions.toArray(new StaffSession[0]);
	}

	/**
	 * Returns the first staff session whose type matches, in list order, or null when none does.
	 */
	public static StaffSession findStaffByType(int type) {
		StaffSession found = null;

		StaffSession[] currentStaffSessions = toStaffArray();

		for (int i = 0; i < currentStaffSessions.length; i++) {
			StaffSession staffSession = currentStaffSessions[i];
			if (staffSession.getType() == type) {
				found = staffSession;
				break;
			}
		}

		return found;
	}

	/**
	 * Gives the client to the first staff session that has no connection and returns it. Returns
	 * null when the list is empty or every staff session is busy.
	 */
	public static StaffSession assignStaff(ClientSession clientSession) {
		StaffSession found = null;
		StaffSession[] currentStaffSessions = toStaffArray();
		for (int i = 0; i < currentStaffSessions.length; i++) {
			StaffSession staffSession = currentStaffSessions[i];
			if (staffSession.getConnection() == null) {
				staffSession.setConnection(clientSession);
				found = staffSession;
				break;
			}
		}

		return found;
	}

	/**
	 * remove(0) throws on an empty list; the exception is swallowed, so an empty queue yields
	 * null.
	 */
	public static ClientSession pollPendingSession() {
		ClientSession pendingSession = null;
		try {
			pendingSession = pendingSessions.remove(0);
		} catch (Exception e) {
		}
		return pendingSession;
	}

	public static String getLanguage() {
		return language;
	}

	public static void setLanguage(String language) {
		AppConfig.language = language;
	}

	public static boolean isAllowedHost(ClientSession client) {
		String clientAddress = null;
		try {
			clientAddress = client.getRemoteAddress().getHostAddress();
		} catch (Exception e) {
			clientAddress = "";
		}
		boolean allowed = clientAddress
				.equals(primaryHost.equals("*") ? "127.0.0.1" : primaryHost);

		return allowed;
	}

	public static PathConfig getPathConfig() {
		return provider;
	}

	// Returns 0 when the credentials match a configured super admin, 1 otherwise.
	public static int checkSuperAdmin(String userName, String password) {
		// The username is compared without regard to case, but the password must match exactly.
		// Entries are checked in config file order.
		Iterator iter = superAdmins.iterator();
		while (iter.hasNext()) {
			KeyValuePair admin = (KeyValuePair) iter.next();
			if (admin.getKey().equalsIgnoreCase(userName)
					&& admin.getValue().equals(password)) {
				return 0;
			}
		}
		return 1;
	}

	/**
	 * Declared last, so its initialiser runs after the static block. It is read only by
	 * loadConfiguration and checkSuperAdmin, which are both called after class loading.
	 */
	private static ArrayList superAdmins = new ArrayList();

}
