/*
 * Boots the chat server entirely from its constructor, in a fixed order. First come the system
 * property and configuration, then two command registries, the lookup and data checks and the
 * database upgrades. Next it starts the optional HTTP server, the required primary TCP server and
 * an optional secondary one. Last come the mail thread, the helper subprocesses and the background
 * tasks. Both TCP servers feed messages through a DispatchHandler linked to staffDispatcher, while
 * every link of the HTTP filter chain is given clientDispatcher as its next handler. A data path
 * failure or a primary TCP failure ends the JVM with status 1; failures of the optional services
 * are printed and startup continues.
 */
package unnamed;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

import com.alsara.core.http.LiveHelpRequestHandler;
import com.alsara.core.util.EventDispatcher;
import com.alsara.core.util.LogEvent;
import com.alsara.core.util.LoggerAdapter;
import com.alsara.jchat.AppConfig;

@SuppressWarnings("unused")
public class ChatServer {

	static final Logger LOG = Logger.getLogger(ChatServer.class);

	/**
	 * Maps command names to handlers for both TCP servers; besides staff commands it also holds
	 * client, bot and admin commands such as ClientLogin, BLO and AdminLogin.
	 */
	private HandlerRegistry2 staffDispatcher;

	/**
	 * Registry for the HTTP side: every handler in the HTTP filter chain is linked to it as its
	 * next handler, and the file service and file transfer commands are registered only here.
	 */
	private HandlerRegistry2 clientDispatcher;

	/**
	 * Assigned before start is called, so its port can be read in the failure message below.
	 */
	private TransportBase tcpServer;

	/**
	 * Stays null unless secondaryEnabled is set.
	 */
	private TransportBase secondaryTcpServer;

	/**
	 * Stays null unless httpEnabled is set.
	 */
	private TransportBase httpServer;

	public ChatServer() {
		// Set first so it is in place before any server below opens a socket.
		System.setProperty("java.net.preferIPv4Stack", "true");

		com.alsara.jchat.AppConfig.validateProvider();
		com.alsara.jchat.AppConfig.loadConfiguration();
		com.alsara.jchat.AppConfig.initTemplateFiles();
		com.alsara.jchat.AppConfig.initLogging();

		// Each name gets its own handler instance; InitCommandHandler serves both StaffInit and
		// AdminInit, and ForwardHandler both AVAction and FT, as separate objects.
		staffDispatcher = new HandlerRegistry2();
		staffDispatcher.register("StaffInit", new InitCommandHandler());
		staffDispatcher.register("StaffLogin", new StaffLoginHandler());
		staffDispatcher.register("ChangeStaffPwd",
				new ChangePasswordHandler());
		staffDispatcher.register("CloseClient", new StaffLogin());
		staffDispatcher.register("Customize", new RelayCommand());
		staffDispatcher.register("InviteDC", new InviteDaemonHandler());
		staffDispatcher.register("kick", new KickHandler());
		staffDispatcher.register("StaffEnterRoom",
				new StaffEnterRoomHandler());
		staffDispatcher.register("Pick", new PickSessionHandler());
		staffDispatcher.register("Remark", new TransferResultHandler());
		staffDispatcher.register("RequestDC",
				new DepartmentContactHandler());
		staffDispatcher.register("RequestStaffList",
				new StaffListHandler());
		staffDispatcher.register("StaffTalk", new ChatMessageHandler());
		staffDispatcher
				.register("TransferStaff", new TransferStaffHandler());
		staffDispatcher.register("Typing", new TypingHandler());
		staffDispatcher.register("aa", new RegisterHandler());
		staffDispatcher.register("AdminInit", new InitCommandHandler());
		staffDispatcher.register("AdminLogin", new AdminLoginHandler());
		staffDispatcher.register("BanList", new BanListSyncHandler());
		staffDispatcher.register("changepwd",
				new ChangePasswordHandler2());
		staffDispatcher.register("CloseListen",
				new RemoveMonitorHandler());
		staffDispatcher.register("del", new SubscriptionToggleHandler());
		staffDispatcher.register("ManagerDepartment",
				new ManagerDepartmentHandler());
		staffDispatcher.register("StartMonitor",
				new StartMonitorHandler());
		staffDispatcher.register("unban", new UnbanHandler());
		staffDispatcher.register("BI", new BotMessageHandler4());
		staffDispatcher.register("BS", new TranscriptSearchHandler());
		staffDispatcher.register("BSD", new TranscriptSearchHandler2());
		staffDispatcher.register("LC", new BotBroadcastHandler());
		staffDispatcher.register("DS", new BotMessageHandler3());
		staffDispatcher.register("DMC", new BotPersonalHandler());
		staffDispatcher.register("MC", new PersonalInfoHandler());
		staffDispatcher.register("S", new BotMessageHandler());
		staffDispatcher.register("BL", new BotMessageHandler2());
		staffDispatcher.register("BLO", new BotLoginHandler());
		staffDispatcher.register("ClientEnterRoom", new PickHandler());
		staffDispatcher.register("ClientInit", new ClientInitHandler2());
		staffDispatcher.register("ClientLogin", new ClientLoginHandler());
		staffDispatcher.register("ClientTalk", new ClientMessageHandler());
		staffDispatcher.register("DeptList",
				new DepartmentListCommand());
		staffDispatcher.register("Email", new MessageEditHandler());
		staffDispatcher.register("Rate", new RateHandler());
		staffDispatcher.register("DCAccept", new DelDcHandler());
		staffDispatcher.register("DC", new DcInitHandler());
		staffDispatcher.register("DCping", new DcPingHandler());
		staffDispatcher.register("DCDeny", new DelDcAfterHandler());
		staffDispatcher.register("AVAction", new ForwardHandler());
		staffDispatcher.register("ban", new DisconnectClientHandler());
		staffDispatcher.register("InitLang",new InitLangHandler());
		staffDispatcher.register("LogOut", new ShutdownHandler());
		staffDispatcher.register("Ping", new PingHandler());
		staffDispatcher.register("Plain", new PlainTextHandler());
		// crossdomain
		staffDispatcher.register("policy-file-request",
				new LogoutHandler());
		staffDispatcher.register("pd", new PreDefinedMessageHandler());
		staffDispatcher.register("ps", new PredefinedMessageRefreshHandler());
		staffDispatcher.register("Report", new ReportHandler());
		staffDispatcher.register("Search", new SearchHandler());
		staffDispatcher.register("SetUserHashKey",
				new UserHashKeyHandler());
		staffDispatcher.register("SaveCodeSetting",
				new SetButtonConfigHandler());
		staffDispatcher.register("RequestCodeSetting",
				new RoomInfoHandler());
		staffDispatcher.register("RequestDBSetting",
				new DatabaseConfigHandler());
		staffDispatcher.register("RequestPreferences",
				new PreferenceRequestHandler());
		staffDispatcher.register("GroupSetting",
				new ServerConfigApplier());
		staffDispatcher.register("GetOCM", new PagedListHandler());
		staffDispatcher.register("UpdateOCM", new UpdateOcmHandler());
		staffDispatcher.register("GetUnreadOCMCount",
				new MessageCountHandler());
		staffDispatcher.register("AddBot", new BotLoginCommand());
		staffDispatcher.register("BotAction",
				new StaffActivationHandler());
		staffDispatcher.register("TestDBSetting",
				new DatabaseTestHandler());
		staffDispatcher.register("SaveDBSetting",
				new SaveDbSettingHandler());
		staffDispatcher.register("fmtinit",
				new MediaTransportHandler());
		staffDispatcher.register("DelAD", new AdvertisementSync());
		staffDispatcher.register("AddAD", new AdvertisementHandler());
		staffDispatcher.register("EditAD", new EditAdHandler());
		staffDispatcher.register("ADDisplay", new AdDisplayHandler());
		staffDispatcher
				.register("LHIF", new ConnectionInfoHandler());
		staffDispatcher.register("OM", new OfflineMailHandler());
		staffDispatcher.register("U2F", new SaveServerNameHandler());
		staffDispatcher.register("NTT", new UserSessionHandler());
		staffDispatcher.register("TTE", new SessionCloseHandler());
		staffDispatcher.register("TTM", new UpdateTaskHandler());
		staffDispatcher.register("TelPlain", new TelPlainHandler());
		staffDispatcher.register("RequestAV", new ForwardMessageHandler());
		staffDispatcher.register("FT", new ForwardHandler());
		// Many names here also appear in staffDispatcher, bound to different handler classes; the
		// TCP servers' DispatchHandler is linked to staffDispatcher and the HTTP chain to this
		// registry.
		clientDispatcher = new HandlerRegistry2();
		clientDispatcher.register("ClientEnterRoom",
				new StaffRequestHandler());
		clientDispatcher.register("ClientInit", new ClientInitHandler());
		clientDispatcher
				.register("ClientLogin", new LoginRequestHandler());
		clientDispatcher.register("mail", new SendOfflineMail());
		clientDispatcher.register("offlineRate",
				new UserDisconnectCommand());
		clientDispatcher.register("ClientTalk",
				new OfflineCustomerTalkHandler());
		clientDispatcher.register("DeptList", new DeptListHandler());
		clientDispatcher.register("Email", new OfflineEmailHandler());
		clientDispatcher.register("LogOut", new OfflineLogoutHandler());
		clientDispatcher.register("Ping", new OfflinePingHandler());
		clientDispatcher.register("Plain", new OfflinePlainCommand());
		clientDispatcher.register("Rate", new OfflineRatingHandler());
		clientDispatcher.register("SetUserHashKey",
				new OfflineHashKeyHandler());
		clientDispatcher.register("DCAccept", new DelDcHandler2());
		clientDispatcher.register("DC", new AddDcHandler());
		clientDispatcher.register("OfflineDCping", new DcConnectionHandler());
		clientDispatcher.register("DCDeny", new DeleteDcHandler());
		clientDispatcher.register("OfflineInvited", new DcLoginHandler());
		clientDispatcher.register("RequestAV", new OfflinePlainHandler());
		clientDispatcher
				.register("TranscriptPage", new ClientBase());
		clientDispatcher.register("StopGroup", new StopGroupHandler());
		clientDispatcher.register("Typing", new OfflineTypingHandler());
		// Each optional service is built in its own try, so a constructor failure is only printed
		// and leaves that one command unregistered while the rest still go in.
		try {
			clientDispatcher.register("fileservice", new FileService(
					AppConfig.domainWhitelist, "/", AppConfig.documentRoot));
		} catch (Exception e) {
			System.out.println("Init http server file service error: " + e);
		}
		try {
			GroupUrlHandler h = new GroupUrlHandler("filetransfer",
					AppConfig.maxUploadSize);
			clientDispatcher.register("filetransfer.upload", h);
		} catch (Exception e) {
			System.out
					.println("Init http server file transfer upload service error: "
							+ e);
		}
		try {
			JpegImageHandler h = new JpegImageHandler("filetransfer");
			clientDispatcher.register("filetransfer.download", h);
		} catch (Exception e) {
			System.out
					.println("Init http server file transfer download service error: "
							+ e);
		}

		System.out.println("Loading ip-to-country data ...");
		// Assigned before any server starts.
		AppConfig.ipCountryLookup = new IpCountryLookup();

		// check data path

		if (!LogAppenderConfig.checkDataPaths()) {
			System.out
					.println("Init File System error, Server started failed!");
			System.exit(1);
		}

		MonitorThread monitor = new MonitorThread();
		monitor.start();

		// load connection policy
		System.out.println("Loading connection policy ...");
		try {
			// The instance is not kept; only whether construction throws matters here, and a
			// failure is printed without stopping startup.
			CrossDomainPolicy policy = new CrossDomainPolicy();
		} catch (Exception e) {
			System.out.println("Load policy file failed: "
					+ e.getMessage());
		}

		// The connection is closed whether or not the updates succeed. If one throws, the
		// remaining steps are skipped and the error is printed. updateFlashcomUris swallows its
		// own exceptions, so it never stops the two schema updates.
		DbOperator c = new DbOperator(AppConfig.getConnector());

		// update database to be compatible with this version as necessary

		try {
			updateFlashcomUris(c);

			DatabaseUpgrader.updateDatabaseSchema(c);
			DatabaseStructureUpdater.update(c);
		} catch (Exception e) {
			System.out.println("Update database error: " + e);
		} finally {
			c.close();
		}

		try {
			// When httpEnabled is false none of this block runs, httpServer stays null and
			// httpStarted is not set.
			if (AppConfig.httpEnabled) {
				System.out.println("Starting http server...");
				httpServer = new DefaultHttpServer(AppConfig.httpHost,
						AppConfig.httpPort, AppConfig.httpListenWorkers,
						AppConfig.httpMessageHandleWorkers);

				// handler chain of the http server
		        DefaultServer server = new DefaultServer();
		        // DefaultServer carries the listener; the filter chain belongs to this
		        // HttpIoSessionHandler.
		        HttpIoSessionHandler handler = new HttpIoSessionHandler();
		        server.addListener(handler);

		        HttpServiceHandler httpServiceHandler = new HttpServiceHandler();
				// Each link built below is given clientDispatcher as its next handler.
				httpServiceHandler.setNext(clientDispatcher);

				HttpRouter httpRouter = new HttpRouter();
				httpRouter.setNext(clientDispatcher);

				HttpRouteHandler hr = new HttpRouteHandler();
				hr.setNext(clientDispatcher);


				LiveHelpRequestHandler h2 = new com.alsara.core.http.LiveHelpRequestHandler();
				h2.setNext(clientDispatcher);

				PathRequestHandler hph = new PathRequestHandler();
				hph.setNext(clientDispatcher);

				HttpRouteDispatcher hrd = new HttpRouteDispatcher();
				hrd.setNext(clientDispatcher);

				// Chain order comes from these addHandler calls, not from the construction order
				// above: LiveHelpRequestHandler first, HttpServiceHandler last.
				handler.getFilterChain().addHandler(h2);
				handler.getFilterChain().addHandler(hph);
				handler.getFilterChain().addHandler(hrd);
				handler.getFilterChain().addHandler(httpRouter);
				handler.getFilterChain().addHandler(hr);
				handler.getFilterChain().addHandler(httpServiceHandler);

				httpServer.setHandler(server);
				httpServer.start();

				String text = "Starting the chat http server on: "
						+ httpServer.getLocalAddress().toString();
				EventDispatcher.getInstance().dispatch(
						new LogEvent(new LoggerAdapter(LOG), text, 1));
				System.out.println(text);

				// Only reached after start and the log dispatch have both succeeded.
				AppConfig.httpStarted = true;
			}

		}

		catch (ValidationException ex) {
			// Neither HTTP failure path stops startup; the primary TCP server below is still
			// attempted.
			System.out.println("Http Server started failed: The tcp port already "
					+ httpServer.getPort()
					+ " in use, please change a port to start the server.");
		} catch (Exception ex) {
			System.out.println("Http Server started failed: " + ex);
		}

		System.out.println("Starting the tcp server ...");
		try {
			// Pipeline for this TCP server: the transport, a DefaultHandler, a
			// ConnectionEventHandler listener, and a DispatchHandler in that listener's filter
			// chain linked to staffDispatcher.
			tcpServer = new XmlSocketTransport(AppConfig.primaryHost,
					AppConfig.primaryServerPort, AppConfig.listenWorkers,
					AppConfig.messageHandleWorkers);

			DefaultHandler h = new DefaultHandler();

			// The braces only limit the scope of ch and dh; p refers to the same
			// ConnectionEventHandler object.
			IoSessionHandler p;
			{
				ConnectionEventHandler ch = new ConnectionEventHandler();
				p = ch;
			}

			h.addListener(p);

			{
				DispatchHandler dh = new DispatchHandler();
				dh.setNext(staffDispatcher);
				p.getFilterChain().addHandler(dh);
			}

			tcpServer.setHandler(h);

			tcpServer.start();

			String tcpMessage = "Starting the chat tcp server on: "
					+ tcpServer.getLocalAddress().toString();
			EventDispatcher.getInstance()
					.dispatch(
							new LogEvent(new LoggerAdapter(LOG), tcpMessage,
									1));
			System.out.println(tcpMessage);
		} catch (ValidationException ex) {
			System.out.println("Primary Server started failed: The tcp port "
					+ tcpServer.getPort()
					+ " already in use, please change a port to start the server.");
			// The primary server is required: both failure paths end the process with status 1, so
			// nothing after this block runs without it.
			System.exit(1);
		} catch (Exception ex) {
			System.out.println("Primary Server started failed: " + ex);
			System.exit(1);
		}

		// Wired the same way and to the same staffDispatcher as the primary; a failure is printed
		// but not fatal, and its startup line goes only to the log event, not to the console.
		if (AppConfig.secondaryEnabled) {
			try {

				secondaryTcpServer = new XmlSocketTransport(AppConfig.secondaryHost,
						AppConfig.secondaryPort, AppConfig.listenWorkers,
						AppConfig.messageHandleWorkers);

				DefaultHandler h = new DefaultHandler();

				IoSessionHandler p;
				{
					ConnectionEventHandler ch = new ConnectionEventHandler();
					p = ch;
				}

				h.addListener(p);

				{
					DispatchHandler dh = new DispatchHandler();
					dh.setNext(staffDispatcher);
					p.getFilterChain().addHandler(dh);
				}

				secondaryTcpServer.setHandler(h);

				secondaryTcpServer.start();

				String tcpMessage = "Starting the chat secondary tcp server on: "
						+ secondaryTcpServer.getLocalAddress().toString();
				EventDispatcher.getInstance()
						.dispatch(
								new LogEvent(new LoggerAdapter(LOG), tcpMessage,
										1));
			} catch (ValidationException ex) {
				System.out.println("Secnodary Server started failed: The tcp port "
						+ secondaryTcpServer.getPort()
						+ " already in use, please change a port to start the server.");
			} catch (Exception ex) {
				System.out.println("Secnodary Server started failed: " + ex);
			}
		}

		// Stored in AppConfig before its thread starts, and runs as a Runnable on its own named
		// thread.
		AppConfig.mailDispatcher = new MailSender();
		Thread thread;
		thread = new Thread(AppConfig.mailDispatcher);
		thread.setName("Send mail thread");
		thread.start();
		// Returns without launching anything unless its configuration and class path checks pass.
		startRobotProcess();

		// start the flash media transport as a separate process

		if (AppConfig.rtmpEnabled) {
			// When isWindows is true, the java path and the class path are wrapped in double
			// quotes and "-server" is left out.
			boolean quoted = AppConfig.isWindows;

			System.out.println("Starting the flash media server ...");

			// Passed on as the -application argument.
			String fmtMode = AppConfig.red5Application;

			// Example, unquoted, with javaHome "/opt/jdk", separator "/", heap 64 and 256:
			// "/opt/jdk/bin/java -server -Djava.net.preferIPv4Stack=true -Xms64m -Xmx256m
			// -classpath <classPath> com.alsara...FlashMediaTransport -host=...".
			StringBuffer sb = new StringBuffer();

			if (quoted) {
				sb.append("\"");
			}

			sb.append(AppConfig.javaHome);
			sb.append(AppConfig.fileSeparator);
			sb.append("bin");
			sb.append(AppConfig.fileSeparator);
			sb.append("java");

			if (quoted) {
				sb.append("\"");
			} else {
				sb.append(" -server"); // HotSpot server optimization
			}

			sb.append(" -Djava.net.preferIPv4Stack=true");
			sb.append(" -Xms");
			sb.append(String.valueOf(AppConfig.minMemory));
			sb.append("m");
			sb.append(" -Xmx");
			sb.append(String.valueOf(AppConfig.maxMemory));
			sb.append("m");

			sb.append(" -classpath ");

			if (quoted) {
				sb.append("\"");
			}

			sb.append(AppConfig.javaClassPath);

			if (quoted) {
				sb.append("\"");
			}

			sb.append(" ");
			sb.append("com.alsara.core.flashmedia.transport.FlashMediaTransport");

			sb.append(" -host=");
			sb.append(AppConfig.primaryHost);

			sb.append(" -port=");
			sb.append(AppConfig.primaryServerPort);

			sb.append(" -application=");
			sb.append(fmtMode);

			// This branch runs only when rtmpEnabled is true, so the value here is always "true".
			sb.append(" -enablertmp=");
			sb.append(AppConfig.rtmpEnabled);

			sb.append(" -rtmpaddress=");
			sb.append(AppConfig.rtmpHost);

			sb.append(" -rtmpport=");
			sb.append(AppConfig.rtmpPort);

			sb.append(" -enablertmpt=");
			// RTMPT is always switched off, though its address, port and thread counts are still
			// passed.
			sb.append(false);

			sb.append(" -rtmptaddress=");
			sb.append(AppConfig.auxiliaryHost);

			sb.append(" -rtmptport=");
			sb.append(AppConfig.auxiliaryPort);

			sb.append(" -rtmpiothreads=");
			sb.append(AppConfig.rtmpListenWorkers);

			sb.append(" -rtmpeventthreads=");
			sb.append(AppConfig.rtmpMessageHandleWorkers);

			sb.append(" -rtmptiothreads=");
			sb.append(AppConfig.auxiliaryListenWorkers);

			sb.append(" -rtmpteventthreads=");
			sb.append(AppConfig.auxiliaryMessageHandleWorkers);

			sb.append(" -virtualhosts=");
			sb.append(AppConfig.defaultBindAddress);

			launchSubProcess(sb.toString());
		}

		// Started regardless of configuration.
		new TrafficTask().start();

		// getStatus is read afresh for each check: 3 starts both threads below, 2 starts only
		// AutoStopGroupTask, any other value neither.
		if (com.alsara.jchat.AppConfig.getPathConfig().getVersionInfo()
				.getStatus() == 3) {
			DemoHostCheckThread dt = new DemoHostCheckThread();
			dt.start();
		}

		if (com.alsara.jchat.AppConfig.getPathConfig().getVersionInfo()
				.getStatus() == 3
				|| com.alsara.jchat.AppConfig.getPathConfig()
						.getVersionInfo().getStatus() == 2) {
			AutoStopGroupTask rt = new AutoStopGroupTask();
			rt.start();
		}

		// Runs last, after every start-up step above.
		com.alsara.jchat.AppConfig.printStartupUrls();
	}
	/**
	 * Update flashcom uri
	 * @param c open database operator
	 */
	private static void updateFlashcomUris(DbOperator c) {
		try {
			String sql;
			ResultSet rs;
			// First collects the ids of groups to rewrite, then updates each one in turn; the
			// update statement is prepared again on every pass.
			sql = "SELECT flashcom_audio_video_uri ,group_id FROM group_setting";
			c.prepare(sql);
			rs = c.executeQuery();
			String uri = null;
			int groupId = 0;
			ArrayList groupIds = new ArrayList();

			while (rs.next()) {
				uri = rs.getString(1);
				groupId = rs.getInt(2);
				if (uri.indexOf("//") > 0)
					continue;
				groupIds.add(groupId);
			}
			for (int j = 0; j < groupIds.size(); j++) {
				sql = "UPDATE group_setting SET flashcom_audio_video_uri = ? WHERE group_id=?";
				int id = (Integer) groupIds.get(j);
				c.prepare(sql);
				boolean addressFound = false;
				String address = "127.0.0.1";
				// The interface scan is repeated for each group, so all rewritten rows get the
				// same address as long as the interfaces do not change.
				Enumeration niList = NetworkInterface.getNetworkInterfaces();

				while (niList.hasMoreElements() && addressFound == false) {
					NetworkInterface ni = (NetworkInterface) niList
							.nextElement();
					Enumeration addressList = ni.getInetAddresses();
					while (addressList.hasMoreElements()) {
						InetAddress addr = (InetAddress) addressList
								.nextElement();
						address = addr.getHostAddress();
						if (address.indexOf(":") == -1) {
							if (address.equalsIgnoreCase("127.0.0.1")) {
								continue;
							}
							addressFound = true;
							break;
						}
					}
				}
				c.setString(1, "rtmp://" + address + ":1235/123livehelp");
				c.setInt(2, id);
				c.executeUpdate();
			}

		} catch (Exception e) {

		}

	}

	/**
	 * Launches the robot only when remoteControllerEnabled is true, "jar" occurs past index 0 of the class
	 * path, and "crrcmsn.jar" or "remotecontroller.jar" occurs past index 0.
	 */
	public final void startRobotProcess() {
		if (!AppConfig.remoteControllerEnabled) return;
		// indexOf returns -1 when absent, and a match at index 0 is also rejected by the <= 0
		// tests below.
		int jarIndex = AppConfig.javaClassPath.indexOf("jar");
		int crrcmsnIndex = AppConfig.javaClassPath.indexOf("crrcmsn.jar");
		int remoteControllerIndex = AppConfig.javaClassPath
				.indexOf("remotecontroller.jar");
		if (jarIndex <= 0 || (crrcmsnIndex <= 0 && remoteControllerIndex <= 0))
			return;
		boolean quoted = AppConfig.isWindows;
		StringBuffer psbf = new StringBuffer();
		// the character following the first "jar" is taken as the path separator
		String separator = AppConfig.javaClassPath.substring(jarIndex + 3, jarIndex + 4);
		// E.g. "/srv/lib/crrcmsn.jar:/srv/lhserver.jar:/srv/lib/log.jar": the first "jar" is at
		// index 17, the character at 20 is ":", and the tokens are split on it.
		StringTokenizer tk = new StringTokenizer(AppConfig.javaClassPath, separator);

		StringBuffer sb = new StringBuffer();
		if (quoted)
			sb.append("\"");
		sb.append(AppConfig.javaHome);
		sb.append(AppConfig.fileSeparator);
		sb.append("bin");
		sb.append(AppConfig.fileSeparator);
		sb.append("java");
		if (quoted)
			sb.append("\"");
		sb.append(" -Djava.net.preferIPv4Stack=true");
		// As for the media server, -server is left out when quoted.
		if (quoted)
			sb.append(" -classpath ");
		else
			sb.append(" -server -classpath ");
		if (quoted)
			sb.append("\"");
		int count = 0;
		// countmax counts every token, including ones dropped below, so the separator rule uses
		// positions in the full list; the example above yields
		// "/srv/lib/crrcmsn.jar:/srv/lib/log.jar".
		int countmax = tk.countTokens();
		while (tk.hasMoreTokens()) {
			count++;
			String ot = tk.nextToken();
			// Drops tokens containing "lhserver.jar" past their first character; a token beginning
			// with it is kept.
			if (ot.indexOf("lhserver.jar") <= 0) {
				psbf.append(ot);
				if (count < countmax)
					psbf.append(separator);
			}
		}
		sb.append(psbf.toString());
		if (quoted)
			sb.append("\"");
		sb.append(" ");
		sb.append("com.alsara.msn.Robot");
		sb.append(" -host=");
		sb.append(AppConfig.primaryHost);
		sb.append(" -port=");
		sb.append(AppConfig.primaryServerPort);
		launchSubProcess(sb.toString());
	}

	/**
	 * Each command line runs under its own ProcessRestarter on a new named thread, given this
	 * server and the string; the call returns once the thread is started.
	 */
	private void launchSubProcess(String invocation) {
		ProcessRestarter distributor = new ProcessRestarter(this, invocation);
		Thread thread;
		thread = new Thread(distributor);
		thread.setName("Live help Server Sub Process Thread");
		thread.start();
	}

	/**
	 * @return the clientDispatcher
	 */
	public final HandlerRegistry2 getClientDispatcher() {
		// The same registry the HTTP chain links forward to.
		return clientDispatcher;
	}

	/**
	 * @return the staffDispatcher
	 */
	public final HandlerRegistry2 getStaffDispatcher() {
		// The same registry both TCP servers dispatch into.
		return staffDispatcher;
	}

}
