package unnamed;

import com.alsara.core.util.XmlUtil;
import com.alsara.jchat.metadata.DefaultXML;
import com.alsara.jchat.metadata.Transcript;
import java.sql.ResultSet;
import java.sql.Timestamp;

import org.apache.log4j.Logger;
import org.jdom.Document;

/**
 * Persists live-help events and settings through plain SQL on cs. Every method opens its own
 * SqlStatement and closes it in finally. Failures are logged and turned into a default result
 * (false, 0, "", an empty bean or null) rather than thrown.
 */
public class LiveHelpDao extends ChatEventAdapter {
    private static final Logger logger = Logger.getLogger(LiveHelpDao.class);
    
    /**
     * Every SqlStatement in this class is built from this source.
     */
    private ConnectionSource cs;

	@Override
	public final boolean onGroupEvent(int groupId,int type, String ip, long eventTime, int logType, String detail){
		// Returns true only if the insert reports at least one row.
		SqlStatement sql = new SqlStatement(cs);
		boolean result = false;
		try {
			String str = "insert into kick_ban_id_log(group_id,executor_type,executor_name,execute_time,type,ban_id) values(?,?,?,?,?,?)";
			sql.prepare(str);
			sql.setInt(1, groupId);
			sql.setInt(2, type);
			sql.setString(3, ip);
			sql.setLong(4,eventTime);
			sql.setInt(5, logType);
			sql.setString(6, detail);
			int sqlNum = sql.executeUpdate();
			if(sqlNum>0) result = true;
		} catch (Exception e) {
			result=false;
			logger.error("add kick ban id log error: "+e);
		} finally{
			sql.close();
		}
		return result;
	}
	
	@Override
	public final String getLabel(int groupId, int type) {
		SqlStatement sql = new SqlStatement(cs);
		ResultSet rs;
		String result = "";

		try {
			String str = "SELECT name FROM livehelp_language WHERE group_id=? AND type = ?";
			sql.prepare(str);
			sql.setInt(1, groupId);
			sql.setInt(2, type);
			rs = sql.executeQuery();
			
			// Each name is read as an int and joined with commas. For example, three rows give
			// "4,7,9". No row gives "".
			while (rs.next()){
				if(result.length()!=0)
					result+=",";
				result += rs.getInt("name");
			}
		} catch (Exception e) {
			logger.error("get host language names error: "+e);
		} finally{
			sql.close();
		}
		return result;
	}
	
	@Override
	public final HostLanguage getBinding(int groupId, int type, String name) {
		SqlStatement sql = new SqlStatement(cs);
		ResultSet rs = null;
		Message doc = null;
		int id = 1;
		String data = "";

		try {
			String str = "SELECT id, content FROM livehelp_language WHERE group_id=? AND type = ? AND name=?";
			sql.prepare(str);
			sql.setInt(1, groupId);
			sql.setInt(2, type);
			sql.setString(3, name);
			rs = sql.executeQuery();

			while (rs.next()){
				id = rs.getInt("id");
				data = rs.getString("content");
			}
			
			// With several matching rows, the loop above keeps the last row's id and content. With
			// no row, id stays 1 and data stays "", so the default XML for the type is used.
			if (!data.equals("")) {
				try {
					Document langDoc = XmlUtil.parse(data);
					if (langDoc == null)
						logger.error("langDoc in database is null.");
					// A parse failure falls back to the LanguageManager copy for the same type and
					// name.
					doc = LanguageParserFactory.getInstance()
																.getCache()
																.parse(langDoc);
				} catch (Exception e0) {
					logger.error("parse host language error "+e0);
					try {
						doc = LanguageManager.getInstance().getLanguage(type, name);
					} catch (Exception e) {
						logger.error("init default language error "+e0);
					}
				}
			} else 
				doc = DefaultXML.getXmlByType(type).clone();
		} catch (Exception e) {
			// A failed query also falls back to the LanguageManager copy.
			doc = LanguageManager.getInstance().getLanguage(type, name);
			logger.error("get host language error: "+e);
		} finally{
			sql.close();
		}
		
		// Type 3 is renamed whichever source doc came from.
		if(type==3)
			doc.setName("MAIN-ENTRANCE");

		HostLanguage hostLang = new HostLanguage(id, groupId ,type,name,doc);
		return hostLang;
	}
	
	@Override
	public final boolean onTaggedEvent(int id, int groupId,int type, String name, String data) {
		SqlStatement sql = new SqlStatement(cs);
		boolean result = false;
		
		try {
			// Every column of the row with the given id is replaced. Returns false when no row has
			// that id.
			String str = "UPDATE livehelp_language SET group_id=?,type=?,name=?,content=? WHERE id=?";
			sql.prepare(str);
			sql.setInt(1, groupId);
			sql.setInt(2, type);
			sql.setString(3, name);
			sql.setString(4, data);
			sql.setInt(5, id);
			int successed = sql.executeUpdate();
			if(successed>0)	result=true;
		} catch (Exception e) {
			result = false;
			logger.error("update host language error: "+e);
		} finally{
			sql.close();
		}
		return result;
	}
	
	@Override
	public final boolean onPairEvent(String id,String desc){
		SqlStatement sql = new SqlStatement(cs);
		boolean result = false;
		
		try {
			// Returns false when no transcript has that id.
			String str = "UPDATE transcript SET remark=? WHERE id=?";
			sql.prepare(str);
			sql.setString(1, desc);
			sql.setString(2, id);
			int successed = sql.executeUpdate();
			if(successed>0) result=true;
		} catch (Exception e) {
			result=false;
			logger.error("updateTranscriptRemark error: "+e);
		} finally{
			sql.close();
		}
		return result;
	}
	
	@Override
	public final boolean onTranscriptSaved(String id,int groupId, String staffName, String visitorName, String visitorNick
				, String ip, long currTime, int degree){
		SqlStatement sql = new SqlStatement(cs);
		boolean result = false;
		
		try {
			String str = "insert into rate_log(group_id,staff_name,visitor_name,visitor_nick,visitor_ip,rate_time,rate) values(?,?,?,?,?,?,?)";
			sql.prepare(str);
			sql.setInt(1, groupId);
			sql.setString(2, staffName);
			sql.setString(3, visitorName);
			sql.setString(4, visitorNick);
			sql.setString(5, ip);
			sql.setLong(6,currTime);
			sql.setInt(7, degree);
			int sqlNum = sql.executeUpdate();
			if(sqlNum>0) result = true;

			// When id is non-empty, the result reflects the transcript update and replaces the
			// rate_log insert result. The insert is kept even if the update touches no row. A null
			// id throws here and is reported as false, after the rate_log row has been written.
			if(id.length()>0){
				str = "UPDATE transcript SET rate=? WHERE id=?";
				sql.prepare(str);
				sql.setInt(1, degree);
				sql.setString(2, id);
				sqlNum = sql.executeUpdate();
				result = sqlNum>0;
			}
		} catch (Exception e) {
			result=false;
			logger.error("add rate log error: "+e);
		} finally{
			sql.close();
		}
		return result;
	}

	@Override
	public final double scoreOf(int groupId,String userName, long startTime, long endTime) {
		SqlStatement sql = new SqlStatement(cs);
		ResultSet rs;
		int degree = 0;
		int times = 0;
		double avgScore = 0.0D;
		
		java.sql.Date sqlStartTime = new java.sql.Date(startTime);
		java.sql.Date sqlEndTime = new java.sql.Date(endTime);
		
		Timestamp st = new Timestamp(startTime);
		Timestamp et = new Timestamp(endTime);
		
		try {
			// BETWEEN includes both ends, so rows dated on startTime's and endTime's day both
			// count.
			String str = "SELECT total_credits,rating_times FROM report_staff WHERE name=? AND date BETWEEN ? AND ? AND group_id=?";
			sql.prepare(str);
			sql.setString(1, userName);
			sql.setDate(2, sqlStartTime);
			sql.setDate(3, sqlEndTime);
			sql.setInt(4, groupId);
			
			rs = sql.executeQuery();
			while (rs.next()) {
				degree += rs.getInt("total_credits");
				times += rs.getInt("rating_times");
			}
			// Average of summed credits over summed ratings. For example, rows (9, 2) and (6, 1)
			// give 15 / 3 = 5.0. No ratings gives 0.0 instead of dividing by zero.
			if (times != 0)
				avgScore = (double) degree / times;
			return avgScore;
		} catch (Exception e) {
			// the date column may need timestamps instead of dates on some databases
			try {
				String str = "SELECT total_credits,rating_times FROM report_staff WHERE name=? AND date BETWEEN ? AND ? AND group_id=?";
				sql.prepare(str);
				sql.setString(1, userName);
				sql.setTimestamp(2, st);
				sql.setTimestamp(3, et);
				sql.setInt(4, groupId);
				
				rs = sql.executeQuery();
				while (rs.next()) {
					degree += rs.getInt("total_credits");
					times += rs.getInt("rating_times");
				}
				if (times != 0)
					avgScore = (double) degree / times;
				return avgScore;
			}catch (Exception e0) {
				logger.error("get average credits error: "+e0);
				return avgScore;
			}
		} finally{
			sql.close();
		}
	}

	@Override
	public final int countOf(int groupId,String userName, long startTime, long endTime) {
		SqlStatement sql = new SqlStatement(cs);
		ResultSet rs;
		int times = 0;
		
		java.sql.Date sqlStartTime = new java.sql.Date(startTime);
		java.sql.Date sqlEndTime = new java.sql.Date(endTime);
		Timestamp st = new Timestamp(startTime);
		Timestamp et = new Timestamp(endTime);
		
		try {
			String str = "SELECT pick_up_number FROM report_staff WHERE name=? AND date BETWEEN ? AND ? AND group_id=?";
			sql.prepare(str);
			sql.setString(1, userName);
			sql.setDate(2, sqlStartTime);
			sql.setDate(3, sqlEndTime);
			sql.setInt(4, groupId);
			
			rs = sql.executeQuery();
			while (rs.next())
				times += rs.getInt("pick_up_number");

			return times;
		} catch (Exception e) {
			try {
				String str = "SELECT pick_up_number FROM report_staff WHERE name=? AND date BETWEEN ? AND ? AND group_id=?";
				sql.prepare(str);
				sql.setString(1, userName);
				sql.setTimestamp(2, st);
				sql.setTimestamp(3, et);
				sql.setInt(4, groupId);
	
				rs = sql.executeQuery();
				while (rs.next())
					times += rs.getInt("pick_up_number");
	
				return times;
			}catch (Exception e0) {
				logger.error("get pick up number error: "+e0);
				return times;
			}
		} finally{
			sql.close();
		}
	}

	@Override
	public final long totalOf(int groupId,String userName, long startTime, long endTime) {
		SqlStatement sql = new SqlStatement(cs);
		ResultSet rs;
		long onlineTime = 0L;
		
		java.sql.Date sqlStartTime = new java.sql.Date(startTime);
		java.sql.Date sqlEndTime = new java.sql.Date(endTime);
		Timestamp st = new Timestamp(startTime);
		Timestamp et = new Timestamp(endTime);
		
		try {
			String str = "SELECT online_time FROM report_staff WHERE name=? AND date BETWEEN ? AND ? AND group_id=?";
			sql.prepare(str);
			sql.setString(1, userName);
			sql.setDate(2, sqlStartTime);
			sql.setDate(3, sqlEndTime);
			sql.setInt(4, groupId);
			
			rs = sql.executeQuery();
			while (rs.next())
				onlineTime += rs.getLong("online_time");

			return onlineTime;
		} catch (Exception e) {
			try {
				String str = "SELECT online_time FROM report_staff WHERE name=? AND date BETWEEN ? AND ? AND group_id=?";
				sql.prepare(str);
				sql.setString(1, userName);
				sql.setTimestamp(2, st);
				sql.setTimestamp(3, et);
				sql.setInt(4, groupId);
	
				rs = sql.executeQuery();
				while (rs.next())
					onlineTime += rs.getLong("online_time");
	
				return onlineTime;
			}catch (Exception e0) {
				logger.error("get online time error: "+e0);
				return onlineTime;
			}
		} finally{
			sql.close();
		}
	}

	@Override
	public final long sumOf(int groupId,String userName, long startTime, long endTime) {
		SqlStatement sql = new SqlStatement(cs);
		ResultSet rs;
		long time = 0L;
		int counter = 0;
		
		java.sql.Date sqlStartTime = new java.sql.Date(startTime);
		java.sql.Date sqlEndTime = new java.sql.Date(endTime);
		Timestamp st = new Timestamp(startTime);
		Timestamp et = new Timestamp(endTime);
		
		try {
			// Unlike the other report_staff readers, this method returns after the finally block,
			// so a failed retry still yields the sums read so far.
			String str = "SELECT pick_up_number ,pick_up_time FROM report_staff WHERE name=? AND date BETWEEN ? AND ? AND group_id=?";
			sql.prepare(str);
			sql.setString(1, userName);
			sql.setDate(2, sqlStartTime);
			sql.setDate(3, sqlEndTime);
			sql.setInt(4, groupId);
			
			rs = sql.executeQuery();
			while (rs.next()) {
				time += rs.getLong("pick_up_time");
				counter += rs.getInt("pick_up_number");
			}
		} catch (Exception e) {
			try {
				String str = "SELECT pick_up_number ,pick_up_time FROM report_staff WHERE name=? AND date BETWEEN ? AND ? AND group_id=?";
				sql.prepare(str);
				sql.setString(1, userName);
				sql.setTimestamp(2, st);
				sql.setTimestamp(3, et);
				sql.setInt(4, groupId);
	
				rs = sql.executeQuery();
				while (rs.next()) {
					time += rs.getLong("pick_up_time");
					counter += rs.getInt("pick_up_number");
				}
			}catch (Exception e0) {
				logger.error("get Avg Response error: "+e0);
			}
		} finally{
			sql.close();
		}
		
		// Long division truncates. For example, pick_up_time 10 over pick_up_number 4 gives 2. No
		// pickups gives 0 instead of dividing by zero.
		if (counter != 0)
			return time / counter;

		return 0L;
	}

	@Override
	public final int countBy(int groupId,String userName, long startTime, long endTime) {
		SqlStatement sql = new SqlStatement(cs);
		ResultSet rs;
		int count = 0;
		
		java.sql.Date sqlStartTime = new java.sql.Date(startTime);
		java.sql.Date sqlEndTime = new java.sql.Date(endTime);
		Timestamp st = new Timestamp(startTime);
		Timestamp et = new Timestamp(endTime);
		
		try {
			String str = "SELECT rating_times FROM report_staff WHERE name=? AND date BETWEEN ? AND ? AND group_id=?";
			sql.prepare(str);
			sql.setString(1, userName);
			sql.setDate(2, sqlStartTime);
			sql.setDate(3, sqlEndTime);
			sql.setInt(4, groupId);
			
			rs = sql.executeQuery();
			while (rs.next())
				count += rs.getInt("rating_times");

			return count;
		} catch (Exception e) {
			try {
				String str = "SELECT rating_times FROM report_staff WHERE name=? AND date BETWEEN ? AND ? AND group_id=?";
				sql.prepare(str);
				sql.setString(1, userName);
				sql.setTimestamp(2, st);
				sql.setTimestamp(3, et);
				sql.setInt(4, groupId);
	
				rs = sql.executeQuery();
				while (rs.next())
					count += rs.getInt("rating_times");
	
				return count;
			}catch (Exception e0) {
				logger.error("get total_credits error: "+e0);
			}
		} finally{
			sql.close();
		}
		return count;
	}
	
	@Override
	public final String findByKey(String id){
		SqlStatement sql = new SqlStatement(cs);
		ResultSet rs;
		String data = "";
		
		try {
			String str = "SELECT plain FROM transcript WHERE id=?";
			sql.prepare(str);
			sql.setString(1, id);
			rs = sql.executeQuery();
			// The last matching row wins. No row or a failure gives "".
			while (rs.next())
				data = rs.getString("plain");
		} catch (Exception e) {
			logger.error("get plain error: "+e);
		} finally{
			sql.close();
		}
		
		return data;
	}
	
	@Override
	public final Transcript getTranscript(String key){
		SqlStatement sql = new SqlStatement(cs);
		ResultSet rs;
	  try {
			StringBuffer sb = new StringBuffer();
			sb.append("select * from transcript where id = ?");
			sql.prepare(sb.toString());
			sql.setString(1, key);

			rs = sql.executeQuery();
			// Only the first matching row is read. No row, or any failure while reading, gives
			// null.
			if (!rs.next()){
				return null;
			}
			String id = rs.getString("id");
			String parentId = rs.getString("parent_session_id");
			String visitorName = rs.getString("visitor_name");
			String visitorNick = rs.getString("visitor_nick");
			String visitorCountry = rs.getString("visitor_country");
			String visitorIp = rs.getString("visitor_ip");
			String visitorProfile = rs.getString("visitor_profile");
			long startTime = rs.getLong("start_time");
			long acceptTime = rs.getLong("pick_up_time");
			long endTime = rs.getLong("end_time");
			String departmentName = rs.getString("department_name");
			String staffName = rs.getString("staff_name");
			String remark = rs.getString("remark");
			String referUrl = rs.getString("refer_url");
			String plain = rs.getString("plain");
			String browser = rs.getString("browser_type");
			String resolution = rs.getString("display_resoultion");
			int rate = rs.getInt("rate");
			int groupId = rs.getInt("group_id");
			int scriptId = rs.getInt("transcript_num");
			String question = rs.getString("question");

			int SRNum = rs.getInt("staff_response_times");
			long SROT = rs.getLong("staff_response_total_used_time");
			String customerProfile = rs.getString("customer_profile");
			String ref_url = rs.getString("ref_url");
			String keyword = rs.getString("keyword");
			String searchEngine = rs.getString("search_engine");
			int logoutMode = rs.getInt("logout_type");

			Transcript bean = new TranscriptImpl();
			
			bean.setGroupId(groupId);
			bean.setId(id);
			bean.setParentSessionId(parentId);
			bean.setVisitorName(visitorName);
			bean.setVisitorNick(visitorNick);
			bean.setVisitorCountry(visitorCountry);
			bean.setVisitorIp(visitorIp);
			bean.setVisitorProfile(visitorProfile);

			bean.setStartTime(startTime);
			bean.setPickUpTime(acceptTime);
			bean.setEndTime(endTime);

			bean.setDepartmentName(departmentName);
			bean.setStaffName(staffName);
			bean.setRemark(remark);
			bean.setReferUrl(referUrl);

			bean.setPlain(plain);
			bean.setBrowserType(browser);
			bean.setDisplayResoultion(resolution);
			bean.setRate(rate);
			bean.setTranscriptNum(scriptId);
			bean.setQuestion(question);
			bean.setStaffResponseTimes(SRNum);
			bean.setStaffResponseTotalUsedTime(SROT);
			bean.setCustomerProfile(customerProfile);
			bean.setRef_url(ref_url);
			bean.setKeyword(keyword);
			bean.setSearchEngine(searchEngine);
			bean.setLogoutType(logoutMode);
			
			return bean;
		} catch (Exception e) {
			logger.error("Get Transcript ID Error: "+e);
			return null;
		} finally{
			sql.close();
		}
  	}
	
	@Override
	public final boolean onRecord(int groupId,CodeSetting code){
		SqlStatement sql = new SqlStatement(cs);
		boolean result = true;
		ResultSet rs;
		
		try {
			// count() returns a single row. n only records whether any code_setting row exists for
			// the group, which decides between insert and update.
			String str = "SELECT count(group_id) AS n FROM code_setting WHERE group_id=?";
			sql.prepare(str);
			sql.setInt(1, groupId);
			rs = sql.executeQuery();

			int n = 0;
			while (rs.next()) {
				int num=rs.getInt("n");
				if (num > 0) n = 1;
			}

			if (n == 0) {
				// groupId is bound first here but last in the UPDATE below. The thirteen setting
				// values keep the same order in both statements.
				str = "INSERT INTO code_setting (group_id,button_type,online_display,offline_display,button_assign_type,pre_dept_id,pre_staff_id,chat_window_skin,chat_window_width,chat_window_height,enable_invitation,invitation_popup_type,invitation_skin,invitation_dept_id) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
				sql.prepare(str);
				sql.setInt(1, groupId);
				sql.setInt(2, code.getButtonType());
				sql.setString(3, code.getOnlineImage());
				sql.setString(4, code.getOfflineImage());
				sql.setInt(5, code.getBatteryMode());
				sql.setInt(6, code.getPollDelay());
				sql.setString(7, code.getPopupInfo());
				sql.setInt(8, code.getChatWindowSize());
				sql.setInt(9, code.getChatWindowWidth());
				sql.setInt(10, code.getChatWindowHeight());
				
				sql.setBoolean(11, code.isInvitationEnabled());
				sql.setInt(12, code.getIconPosition());
				sql.setInt(13, code.getIconStyle());
				sql.setInt(14, code.getIconDisplayIndex());
				
				// The row count is not checked. result stays true unless an exception is thrown.
				sql.executeUpdate();
			} else {
				str = "UPDATE code_setting  SET button_type=?, online_display=?, offline_display=?,button_assign_type=?, pre_dept_id=?,pre_staff_id=?, chat_window_skin=?,chat_window_width=?, chat_window_height=?,enable_invitation=?,invitation_popup_type=?, invitation_skin=?, invitation_dept_id=? WHERE group_id=?";
				sql.prepare(str);
				sql.setInt(1, code.getButtonType());
				sql.setString(2, code.getOnlineImage());
				sql.setString(3, code.getOfflineImage());
				sql.setInt(4, code.getBatteryMode());
				sql.setInt(5, code.getPollDelay());
				sql.setString(6, code.getPopupInfo());
				sql.setInt(7, code.getChatWindowSize());
				sql.setInt(8, code.getChatWindowWidth());
				sql.setInt(9, code.getChatWindowHeight());
				
				sql.setBoolean(10, code.isInvitationEnabled());
				sql.setInt(11, code.getIconPosition());
				sql.setInt(12, code.getIconStyle());
				sql.setInt(13, code.getIconDisplayIndex());
				
				sql.setInt(14, groupId);

				// An update that matches no row still returns true.
				sql.executeUpdate();
			}
		} catch (Exception e) {
			result = false;
			logger.error("update CodeSetting error: "+e);
		} finally{
			sql.close();
		}
		return result;
	}
	
	@Override
	public final CodeSetting getRecord(int groupId) {
		// Returned even when no row matches or the query fails, so callers never get null. Only
		// default field values are set in that case.
		CodeSetting bean = new CodeSetting();
		SqlStatement sql = new SqlStatement(cs);
		ResultSet rs;
		
		try {
			String str = "SELECT button_type,online_display,offline_display,button_assign_type,pre_dept_id,pre_staff_id,chat_window_skin,chat_window_width,chat_window_height,enable_invitation,invitation_popup_type,invitation_skin,invitation_dept_id FROM code_setting WHERE group_id=?";
			sql.prepare(str);
			sql.setInt(1, groupId);
			rs = sql.executeQuery();

			// With several rows for the group, later rows overwrite earlier values in bean.
			while (rs.next()) {
				int buttonType = rs.getInt("button_type");
				String onlineImage = rs.getString("online_display");
				String offlineImage = rs.getString("offline_display");
				int batteryMode = rs.getInt("button_assign_type");

				int pollDelay = rs.getInt("pre_dept_id");
				String popupInfo = rs.getString("pre_staff_id");

				int chatWindowSize = rs.getInt("chat_window_skin");
				int chatWindowWidth = rs.getInt("chat_window_width");
				int chatWindowHeight = rs.getInt("chat_window_height");
				
				boolean invitationEnabled = rs.getBoolean("enable_invitation");
				int iconPosition = rs.getInt("invitation_skin");
				int iconStyle = rs.getInt("invitation_popup_type");
				int iconDisplayIndex = rs.getInt("invitation_dept_id");

				bean.setButtonType(buttonType);
				bean.setOnlineImage(onlineImage);
				bean.setOfflineImage(offlineImage);
				bean.setBatteryMode(batteryMode);
				bean.setPollDelay(pollDelay);
				bean.setPopupInfo(popupInfo);
				bean.setChatWindowSize(chatWindowSize);
				bean.setChatWindowWidth(chatWindowWidth);
				bean.setChatWindowHeight(chatWindowHeight);
				
				bean.setInvitationEnabled(invitationEnabled);
				bean.setIconStyle(iconPosition);
				bean.setIconPosition(iconStyle);
				bean.setIconDisplayIndex(iconDisplayIndex);
			}

			return bean;
		} catch (Exception e) {
			logger.error("get Code setting error: "+e);
			return bean;
		} finally{
			sql.close();
		}
	}
 }
