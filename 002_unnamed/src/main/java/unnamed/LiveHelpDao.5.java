package unnamed;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

import com.alsara.jchat.AppConfig;

public class LiveHelpDao extends ChatEventAdapter {

	private static final Logger logger = Logger.getLogger(LiveHelpDao.class);
	private ProxoolConnector connection;

	/**
	 * add offline message.
	 */
	@Override
	public final boolean onSession(OfflineMessage offlineMessage) {

		DbOperator dbOperator = new DbOperator(this.connection);
		int result = 0;
		try {
			String addSql = "INSERT INTO offline_message(id,"
					+ "group_id,dept_id,user_id,ip, email, subject, message, send_time,"
					+ "status,reply_message) VALUES(?,?,?,?,?,?,?,?,?,?,?)";

			dbOperator.prepare(addSql);

			dbOperator.setString(1, offlineMessage.getMessageId());
			dbOperator.setInt(2, offlineMessage.getGroupId());
			dbOperator.setInt(3, offlineMessage.getDeptId());
			dbOperator.setString(4, offlineMessage.getCustomerId());
			dbOperator.setString(5, offlineMessage.getCustomerIp());
			dbOperator.setString(6, offlineMessage.getEmail());
			dbOperator.setString(7, offlineMessage.getSubject());
			dbOperator.setString(8, offlineMessage.getMessage());
			dbOperator.setLong(9, offlineMessage.getSendTime());
			dbOperator.setInt(10, offlineMessage.getStatus());
			// New messages always start with an empty reply. onSessionEnd fills it in later.
			dbOperator.setString(11, "");

			result = dbOperator.executeUpdate();
			// True only if at least one row was inserted. Any exception is logged and reported as
			// false.
			if (result > 0)
				return true;
			return false;
		} catch (Exception e) {
			logger.error("add offline messasge error: " + e);
			return false;
		} finally {
			// Closed in finally, so the operator is released on the early returns as well.
			dbOperator.close();
		}
	}

	@Override
	public final int countItems(int i) {

		DbOperator dbOperator = new DbOperator(this.connection);
		int result = 0;
		try {
			// Counts only rows with status 0 for the given department. Returns 0 on error too, so
			// a failed count looks the same as an empty one.
			String queryPendSql = "SELECT count(id) FROM offline_message WHERE status=? AND dept_id=?";

			dbOperator.prepare(queryPendSql);

			dbOperator.setInt(1, 0);
			dbOperator.setInt(2, i);

			ResultSet rs = dbOperator.executeQuery();
			while (rs.next()) {
				result = rs.getInt(1);
			}
			return result;
		} catch (Exception e) {
			logger.error("get offline messasge count error: " + e);
			return 0;
		} finally {
			dbOperator.close();
		}
	}

	@Override
	public final CopyOnWriteArrayList listItems(int i) {

		// Returns an empty list when no rows match and null when the query fails, so callers must
		// tell the two apart.
		CopyOnWriteArrayList<OfflineMessage> result = new CopyOnWriteArrayList<OfflineMessage>();
		DbOperator dbOperator = new DbOperator(this.connection);
		try {
			// Rows with status 3 are left out, and the rest are ordered by status.
			String queryPendSql = "SELECT * FROM "
					+ " offline_message WHERE status!=? AND dept_id=? ORDER BY status";

			dbOperator.prepare(queryPendSql);

			dbOperator.setInt(1, 3);
			dbOperator.setInt(2, i);

			ResultSet rs = dbOperator.executeQuery();
			while (rs.next()) {

				OfflineMessage message = null;
				int groupId = 0;
				String msgId = null;
				String userId = null;
				String ip = null;
				String email = null;
				String subject = null;
				String msgContent = null;
				long sendTime = 0;
				long operateTime = 0;
				String operateUser = null;
				String replyMessage = null;
				msgId = rs.getString("id");

				groupId = rs.getInt("group_id");
				userId = rs.getString("user_id");
				ip = rs.getString("ip");
				email = rs.getString("email");
				subject = rs.getString("subject");
				msgContent = rs.getString("message");
				sendTime = rs.getLong("send_time");
				operateTime = rs.getLong("operate_time");
				operateUser = rs.getString("operate_user");
				replyMessage = rs.getString("reply_message");
				int status = rs.getInt("status");

				message = new OfflineMessage();
				message.setMessageId(msgId);
				message.setGroupId(groupId);
				message.setCustomerId(userId);
				message.setCustomerIp(ip);
				message.setEmail(email);
				message.setSubject(subject);
				message.setMessage(msgContent);
				message.setSendTime(sendTime);
				message.setOperateTime(operateTime);
				message.setOperateUser(operateUser);
				// The department is taken from the argument rather than from the row, which
				// matches the dept_id filter.
				message.setDeptId(i);
				message.setReplyMessage(replyMessage);
				message.setStatus(status);
				result.add(message);
			}
		} catch (Exception e) {
			logger.error("get offline messasge error: " + e);
			return null;
		} finally {
			dbOperator.close();
		}
		return result;
	}

	@Override
	public final boolean onSessionEnd(OfflineMessage offlineMessage) {

		int result = 0;
		DbOperator dbOperator = new DbOperator(this.connection);

		try {

			// Rows are matched by message id. If no row matches, 0 rows change and this returns
			// false.
			String updateSql = "UPDATE offline_message SET operate_time=?, operate_user=?,reply_message=?,status=? WHERE ID=?";

			dbOperator.prepare(updateSql);

			dbOperator.setLong(1, offlineMessage.getOperateTime());
			dbOperator.setString(2, offlineMessage.getOperateUser());
			dbOperator.setString(3, offlineMessage.getReplyMessage());
			dbOperator.setInt(4, offlineMessage.getStatus());
			dbOperator.setString(5, offlineMessage.getMessageId());

			result = dbOperator.executeUpdate();
			if (result > 0)
				return true;
			return false;
		} catch (Exception e) {
			logger.error("update offline messasge  error: " + e);
			return false;
		} finally {
			dbOperator.close();
		}
	}

	public final String getGroupName(int groupId) {

		DbOperator dop = new DbOperator(this.connection);
		String result = null;
		try {
			dop
					.prepare("SELECT group_name FROM livehelp_group WHERE id=? AND status=?");

			dop.setInt(1, groupId);
			dop.setInt(2, 1);

			ResultSet rs = dop.executeQuery();
			while (rs.next()) {
				result = rs.getString("group_name");
			}
		} catch (Exception sqle) {
			logger.error("get group name by id  error: " + sqle);
			return null;
		} finally {
			dop.close();
		}
		return result;
	}

	public final int getGroupId(String groupName, boolean isForced) {

		DbOperator dop = new DbOperator(this.connection);
		int result = -1;
		try {
			// A forced lookup ignores status. Otherwise only status-1 groups count. -1 means
			// either no match or an error.
			if (isForced) {
				dop.prepare("SELECT id FROM livehelp_group WHERE group_name=?");
				dop.setString(1, groupName);
			} else {
				dop
						.prepare("SELECT id FROM livehelp_group WHERE group_name=? AND status=?");
				dop.setString(1, groupName);
				dop.setInt(2, 1);
			}
			ResultSet rs = dop.executeQuery();
			while (rs.next()) {
				result = rs.getInt("id");
			}
		} catch (Exception sqle) {
			logger.error("get group name by id error: " + sqle);
			return -1;
		} finally {
			dop.close();
		}
		return result;
	}

	/**
	 * Returns the status column of the group with id i. Returns -1 when no such group exists or
	 * the query fails.
	 */
	@Override
	public final int getCount(int  i) {
		int status = -1;
		DbOperator dbo = new DbOperator(this.connection);
		try {
			dbo.prepare("SELECT status FROM livehelp_group WHERE id=?");
			dbo.setInt(1, i);
			ResultSet rs = dbo.executeQuery();
			while (rs.next()) {
				status = rs.getInt("status");
			}
		} catch (Exception e) {
			logger.error("Get Group Status error: " + e);
			return -1;
		} finally {
			dbo.close();
		}

		return status;
	}

	/**
	 * Builds the "Group" settings message for a group. Returns null if any step outside the
	 * edition-3 license block throws. The DbOperator is closed in every case.
	 */
	public final Message getGroupSettings(int groupId) {
			
		Message msg = new Message("Group");
		// Group settings.
		DbOperator db = new DbOperator(this.connection);
		try {
			String groupSql = "SELECT * FROM group_setting WHERE group_id=?";
			
			// In edition 3 a group_license row is created on first read when the group has none,
			// and the settings query below inner-joins that table. If the count query fails, count
			// stays 0 and an insert is still tried. If the insert fails, the join finds no row and
			// every setting keeps its default.
			if(AppConfig.getInstance().getSettings().getEdition()==3){
				DbOperator db1 = db;
				int groupId_ = groupId;
				int count = 0;
				try{
					db1.prepare("SELECT count(*) as n FROM group_license WHERE group_id=?");
					db1.setInt(1, groupId_);
					ResultSet rs = db1.executeQuery();
					while(rs.next()){
						count =  rs.getInt("n");
					} 
				}catch(Exception e){}
				try {
					if(count==0){					
						int seat = 0;
						long endTime = 0;
						try {
							// The same DbOperator is re-prepared for each statement, so these
							// license steps must finish before groupSql is prepared on it at line
							// 338.
							db1.prepare("SELECT seat,livehelp_group.end_time FROM group_setting,livehelp_group WHERE group_setting.group_id = ? AND group_setting.group_id = livehelp_group.id");
					        db1.setInt(1, groupId_);
					        ResultSet rs = db1.executeQuery();
							while (rs.next()) {
								seat = rs.getInt("seat");
								// This holds the time left until the group's end_time, in
								// milliseconds. If there is no row or the query throws, it stays 0
								// and the all-enabled license below is chosen.
								endTime = rs.getLong("livehelp_group.end_time")-System.currentTimeMillis();
							}
						} catch (Exception e) {
							endTime = 0;
						}
						
						String sql = null;
						// The time left is compared against a fixed threshold. Values above it
						// insert a license with seat 1 and every module on except audio/video.
						// Otherwise a seat-0 license with every module off is inserted.
						if(endTime > -1702967296L){
					        sql = "INSERT INTO group_license(" +
									"group_id ,seat ," +
									"enable_audio_video," +
									"enable_integrate_database," +
									"  enable_proactive_chat_invitation," +
									"enable_report," +
									"enable_remote_administration," +
									"enable_encrypt," +
									"enable_advertisement," +
									"enable_skype," +
									"enable_filetransfer) " +
									"VALUES (? ," +
									"'1'," +
									"'0'," +
									"'1'," +
									"'1'," +
									"'1'," +
									"'1'," +
									"'1'," +
									"'1'," +
									"'1'," +
									"'1')";
						}else{
							sql = "INSERT INTO group_license(" +
							"group_id ,seat ," +
							"enable_audio_video," +
							"enable_integrate_database," +
							"  enable_proactive_chat_invitation," +
							"enable_report," +
							"enable_remote_administration," +
							"enable_encrypt," +
							"enable_advertisement," +
							"enable_skype," +
							"enable_filetransfer) " +
							"VALUES (? ," +
							"'0','0','0','0','0','0','0','0','0','0')";
						}					
					        db1.prepare(sql);
					        db1.setInt(1, groupId_);
					        db1.executeUpdate();
					}
				} catch (Exception e) {
					logger.error("error to insert group_license:"+e.getMessage());
				}

				groupSql = "SELECT group_setting.*, livehelp_group.*, group_license.* FROM" +
						" group_setting, livehelp_group, group_license " +
						"WHERE group_setting.group_id=? AND livehelp_group.id= group_setting.group_id AND livehelp_group.id= group_license.group_id";
			}
			db.prepare(groupSql);
			db.setInt(1, groupId);
			
			// Only the first row is read. When there is none, every value keeps the default set on
			// the lines below. For example, maxSeat stays 1 and guest login stays on.
			ResultSet rs = db.executeQuery();
			boolean guest = true, video = false, audio = false, proactiveChat = true, rank = true, adDisplay = true;
			int maxConn = 10000, maxSeat = 1, maxMsgLen = 512, expTimeout = 15, recordsPerPage = 25, defaultOperatorSkin = 1;
			String integrateDB = "None", authUrl = "", authUrlCharset="UTF-8",siteKey = "XXXX-XXXX-XXXX-XXXX", 
			adminEmail = "", logEmail = "", liveStatusFile = "", liveStatusCharset = "",flashcomURI = "rtmp:/123livehelp",
			msnMonitor = "",forgetPasswordUrl="",userMail="",domain="",userName="", skypeAccount ="";		
			long endTime = 0, startTime = 0;
			int timeZone = AppConfig.defaultTimeZone;
			boolean forgetPassword = false, clientVideoInvitation = false,audioVideo = AppConfig.getInstance().getSettings().isAudioVideoEnabled(),
			proactiveInvite=AppConfig.getInstance().getSettings().isProactiveInviteEnabled(),
			report = AppConfig.getInstance().getSettings().isReportEnabled(),
			remoteAdmin = AppConfig.getInstance().getSettings().isRemoteAdminEnabled(),
			encrypt = AppConfig.getInstance().getSettings().isEncryptEnabled(),
			ad = AppConfig.getInstance().getSettings().isAudioVideoEnabled(),
			skype = AppConfig.getInstance().getSettings().isSkypeEnabled(),
			integrateDb = AppConfig.getInstance().getSettings().isIntegrateDatabaseEnabled(),
			demohost = true;
			boolean fileTransfer = AppConfig.getInstance().getSettings().isFileTransferEnabled();
			
			String fileDownloadUrl = "", fileUploadUrl = "";
			int fileMaxsize = 1024, filePermission=11;
			boolean encrypt_message = false, fileEnabled = true;
			String fileExtensions="";

			boolean rateNotifyEnabled = true;		
			final String SKYPE_TEST_HOST = "http://203.0.113.41/filetransfer/";
			String rateNotifyEmails = "";
			int rateNotifyScore = 3;
			if (rs.next()) {
				guest = rs.getBoolean("enable_guest_login");
				maxConn = rs.getInt("max_connection");
				maxMsgLen = rs.getInt("max_message_length");
				integrateDB = rs.getString("integrated_other_database");
				authUrl = rs.getString("auth_url");
				authUrlCharset = rs.getString("auth_url_charset");
				expTimeout = rs.getInt("kick_ban_timeout");
				siteKey = rs.getString("site_key");
				adminEmail = rs.getString("admin_email");
				logEmail = rs.getString("log_email");
				liveStatusFile = rs.getString("live_status_file");
				liveStatusCharset = rs.getString("livestatus_charset");
				encrypt_message = rs.getBoolean("enable_encrypt_message");
				recordsPerPage = rs.getInt("record_per_page");
				flashcomURI = rs.getString("flashcom_audio_video_uri");
				audio = rs.getBoolean("enable_audio");
				video = rs.getBoolean("enable_video");
				rank = rs.getBoolean("enable_rank");
				proactiveChat = rs.getBoolean("enable_proactive_chat");
				skypeAccount = rs.getString("skype_account");
				fileMaxsize = rs.getInt("file_maxsize");
				fileUploadUrl = rs.getString("file_upload_url");
				fileDownloadUrl = rs.getString("file_download_url");
				// A null or empty URL becomes "" here, so the demo-host check below only has to
				// deal with empty strings.
				if(fileUploadUrl == null || fileUploadUrl.length() == 0)
					fileUploadUrl = "";
				if(fileDownloadUrl == null || fileDownloadUrl.length() == 0)
					fileDownloadUrl = "";
				
				fileExtensions = rs.getString("file_extensions");
				fileEnabled = rs.getBoolean("file_enabled");
				filePermission = rs.getInt("file_permission");			
				rateNotifyEnabled = rs.getBoolean("rate_notify_enabled");
				rateNotifyEmails = rs.getString("rate_notify_emails");
				rateNotifyScore = rs.getInt("rate_notify_score");

				if(AppConfig.getInstance().getSettings().getEdition()==3){
					endTime = rs.getLong("end_time");	
					timeZone = rs.getInt("timezone");	
					maxSeat = rs.getInt("group_license.seat");
					audioVideo = rs.getBoolean("group_license.enable_audio_video");	
					integrateDb = rs.getBoolean("group_license.enable_integrate_database");
					proactiveInvite = rs.getBoolean("group_license.enable_proactive_chat_invitation");		
					report = rs.getBoolean("group_license.enable_report");
					remoteAdmin = rs.getBoolean("group_license.enable_remote_administration");
					encrypt = rs.getBoolean("group_license.enable_encrypt");
					ad = rs.getBoolean("group_license.enable_advertisement");
					userMail = rs.getString("livehelp_group.user_mail");
					domain = rs.getString("livehelp_group.domain");
					userName = rs.getString("livehelp_group.user_name");
					demohost = rs.getBoolean("demo_host");
					startTime = rs.getLong("start_time");
					skype = rs.getBoolean("group_license.enable_skype");		
					fileTransfer = rs.getBoolean("group_license.enable_filetransfer");
					
					// Demo hosts get default upload and download scripts, but only where the group
					// has no URL of its own.
					if(demohost)
					{
						if(fileUploadUrl == null || fileUploadUrl.length() == 0)
							fileUploadUrl = SKYPE_TEST_HOST + "uploadFile.php";
						if(fileDownloadUrl == null || fileDownloadUrl.length() == 0)
							fileDownloadUrl = SKYPE_TEST_HOST+"downloadFile.php";
					}	
				}else{
					// Outside edition 3, license-specific fields are not read. max-seat and
					// time-zone are not sent either.
					maxSeat = 0;
				}
				msnMonitor = rs.getString("msn_monitor");	
				adDisplay = rs.getBoolean("ad_display");		
				forgetPasswordUrl = rs.getString("forget_password_url");	
				forgetPassword = rs.getBoolean("default_guest_login");	
				clientVideoInvitation = rs.getBoolean("client_video_invitation");	
				defaultOperatorSkin = rs.getInt("default_operator_skin");	
				
			}
			Message enableGuestLogin = new Message("enable-guest-login");			
			enableGuestLogin.setValue(guest ? "On" : "Off");		
			
			Message max_connection = new Message("max-connection");
			max_connection.setValue(maxConn+"");

			Message maxMessageLength = new Message("max-message-length");
			maxMessageLength.setValue(maxMsgLen+"");
			
			Message integratedOtherDatabase = new Message("integrated-other-database");
			integratedOtherDatabase.setValue(integrateDB);

			Message auth_url = new Message("auth-url");
			auth_url.putAttribute("charset", authUrlCharset);
			auth_url.setValue(authUrl);

			Message kick_ban_timeout = new Message("kick-ban-timeout");
			kick_ban_timeout.setValue(expTimeout+"");

			Message site_key = new Message("site-key");
			site_key.setValue(siteKey);

			Message admin_email = new Message("admin-email");
			admin_email.setValue(adminEmail);
			admin_email.putAttribute("log-email", logEmail);

			Message livestatusFile = new Message("live-status-file");
			livestatusFile.setValue(liveStatusFile);
			livestatusFile.putAttribute("char_set", liveStatusCharset);

			Message encryptMessage = new Message("encrypt-message");
			encryptMessage.putAttribute("enable", encrypt_message ? "On" : "Off");

			Message recordPerPage = new Message("record-per-page");
			recordPerPage.setValue(recordsPerPage+"");

			Message modules = new Message("Modules");

			Message flashcom_audio_video = new Message("flashcom-audio-video");
			flashcom_audio_video.putAttribute("targetURI", flashcomURI);
			// Audio and video are reported On only when the group flag and audioVideo (from the
			// license or the global setting) are both true.
			flashcom_audio_video.putAttribute("video", video && audioVideo ? "On"
					: "Off");
			flashcom_audio_video.putAttribute("audio", audio && audioVideo ? "On"
					: "Off");
			modules.addChild(flashcom_audio_video);
			
			//IntegrateDatabaseEnabled
			Message integrateDatabaseEnabled = new Message("enable-integrate-database");
			integrateDatabaseEnabled.putAttribute("enable", integrateDb ? "On"
					: "Off");
			modules.addChild(integrateDatabaseEnabled);

			Message enableProactiveInvitation = new Message("enable-proactive-chat_invitation");
			enableProactiveInvitation.putAttribute("enable", proactiveInvite ? "On"
					: "Off");
			modules.addChild(enableProactiveInvitation);

			Message enable_report = new Message("enable-report");
			enable_report.putAttribute("enable", report ? "On" : "Off");
			modules.addChild(enable_report);

			Message enable_remote_administration = new Message("enable-remote-administration");
			enable_remote_administration.putAttribute("enable", remoteAdmin ? "On"
					: "Off");
			modules.addChild(enable_remote_administration);
			
			Message enable_encrypt = new Message("enable-encrypt");
			enable_encrypt.putAttribute("enable", encrypt ? "On"
					: "Off");
			modules.addChild(enable_encrypt);
			
			Message enable_ad = new Message("enable-ad");
			enable_ad.putAttribute("enable", ad ? "On"
					: "Off");
			modules.addChild(enable_ad);
			
			Message enable_skype = new Message("enable-skype");
			enable_skype.putAttribute("enable", skype ? "On"
					: "Off");
			modules.addChild(enable_skype);	

			Message rank_ = new Message("rank");
			rank_.putAttribute("enable", rank ? "On" : "Off");

			Message dc = new Message("dc");
			dc.putAttribute("enable", proactiveChat ? "On" : "Off");


			Message end_time = new Message("end-time");
			end_time.setValue(endTime+"");
			
			Message max_seat = null;
			Message time_zone = null;
			
			Message forget_password_url = new Message("forget-password-url");
			forget_password_url.setValue(forgetPasswordUrl);
			
			Message defaultGuestLogin = new Message("default-guest-login");
			defaultGuestLogin.setValue(forgetPassword?"On":"Off");
			
			Message enableClientVideoInvitation = new Message("enable-client-video-invitation");
			enableClientVideoInvitation.setValue(clientVideoInvitation?"On":"Off");
			
			Message defaultOperatorSkinLogin = new Message("default-operator-skin");
			defaultOperatorSkinLogin.setValue(String.valueOf(defaultOperatorSkin));
			
			Message skype_account = new Message("skype-account");
			skype_account.setValue(skypeAccount);
			
			Message file_transfer = new Message("file-transfer");
			file_transfer.putAttribute("dl", fileDownloadUrl);
			file_transfer.putAttribute("ul", fileUploadUrl);
			file_transfer.putAttribute("max", String.valueOf(fileMaxsize));
			file_transfer.putAttribute("pm", String.valueOf(filePermission));
			file_transfer.putAttribute("ext", fileExtensions);
			// Flags inside file-transfer, Rate and host are written as "1"/"0", while the other
			// elements use "On"/"Off". Readers of each element expect its own form.
			file_transfer.putAttribute("eb", String.valueOf(fileEnabled? 1: 0));
			file_transfer.putAttribute("e", (fileTransfer ? "1" : "0"));
			
			LimitedText rateSettings = new LimitedText(rateNotifyEnabled, rateNotifyEmails, rateNotifyScore);
			
			if(AppConfig.getInstance().getSettings().getEdition()==3){
				max_seat = new Message("max-seat");
				max_seat.setValue(maxSeat+"");
				time_zone = new Message("time-zone");
				time_zone.setValue(timeZone+"");	
			}
			
			dc.putAttribute("enable", proactiveChat ? "On" : "Off");

			Message msnMonitorNode = new Message("msn-monitor");
			// Each comma-separated entry becomes one monitor child, so "a,b" gives two. An empty
			// string still gives one empty monitor. The column has to be non-null here: a throw is
			// caught below and the whole method returns null.
			String[] type = msnMonitor.split(",");
			for (int i = 0; i < type.length; i++) {
				Message msnMonitorChildNode = new Message("monitor");
				msnMonitorChildNode.setValue(type[i]);				
				msnMonitorNode.addChild(msnMonitorChildNode);
			}
			
			Message moduleNode = new Message("module");
			Message avModuleNode = new Message("av");
			avModuleNode.setValue(audioVideo ? "On" : "Off");
			moduleNode.addChild(avModuleNode);				
			 
			msg.addChild(enableGuestLogin);
			msg.addChild(max_connection);
			msg.addChild(maxMessageLength);
			msg.addChild(integratedOtherDatabase);
			msg.addChild(auth_url);
			msg.addChild(kick_ban_timeout);
			msg.addChild(site_key);
			msg.addChild(admin_email);
			msg.addChild(livestatusFile);
			msg.addChild(encryptMessage);
			msg.addChild(recordPerPage);
			msg.addChild(modules);
			msg.addChild(rank_);
			msg.addChild(dc);
			msg.addChild(msnMonitorNode);
			msg.addChild(end_time);
			msg.addChild(moduleNode);
			
			// max_seat and time_zone are built only in edition 3. This edition check must match
			// the one at line 562, or null children would be added.
			if(AppConfig.getInstance().getSettings().getEdition()==3){
				msg.addChild(max_seat);
				msg.addChild(time_zone);
				
				Message host = new Message("host");
				host.putAttribute("email", userMail);
				host.putAttribute("domain", domain);
				host.putAttribute("username", userName);
				host.putAttribute("demohost", demohost ? "1" : "0");
				host.putAttribute("groupStartTime", String.valueOf(startTime));
				msg.addChild(host);			
			}
			
			// This runs after every read from the settings row, because getAdvertisements prepares
			// the same DbOperator again. The clone is what gets attached, not the instance that
			// was returned.
			Message advertisement = getAdvertisements(groupId,db);
			advertisement.putAttribute("display", adDisplay ? "1" : "0");
			msg.addChild(advertisement.clone());	
			msg.addChild(forget_password_url);			
			msg.addChild(defaultGuestLogin);
			msg.addChild(enableClientVideoInvitation);
			msg.addChild(defaultOperatorSkinLogin);
			msg.addChild(skype_account);
			msg.addChild(file_transfer);
			
			Message rateNode = new Message("Rate");
			LimitedText rate = rateSettings;
			rateNode.putAttribute("e", rate.isEnabled() ? "1" : "0");
			rateNode.putAttribute("email", rate.getText());
			rateNode.putAttribute("score", String.valueOf(rate.getMaxLength()));
			msg.addChild(rateNode);
		} catch (Exception e) {
			logger.error("Get Group Setting Message DB error: " + e);
			return null;

		} finally {
			db.close();
		}
		return msg;
	}
	
	private static Message getAdvertisements(int groupId, DbOperator db) throws SQLException {
		Message msg = new Message("advertisement");
		// Only advertisements with status 1 for this group are listed. With none, the
		// "advertisement" element is sent without children.
		String sql = "SELECT * FROM advertisement WHERE group_id = ? AND status = ?";
		db.prepare(sql);
		db.setInt(1, groupId);
		db.setInt(2, 1);
		ResultSet rs = db.executeQuery();
		while (rs.next()) {
			// Columns are read by position from SELECT *, so this depends on the table's column
			// order. Column 2 is not read.
			int id = rs.getInt(1);
			int seqNo = rs.getInt(3);
			String name = null;
			String message = rs.getString(4);
			int displayTime = rs.getInt(5);
			String destination = null;
			String url = rs.getString(6);
			int targetType = rs.getInt(7);
			BroadcastItem item = new BroadcastItem(id, seqNo, message, displayTime, url, targetType);
			msg.addChild(item.toXml());
		}
		return msg;
	}
}
