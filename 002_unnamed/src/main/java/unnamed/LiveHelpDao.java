/*
 * Persists the live-help server's data as SQL run on DbOperator objects built over one shared
 * connector field. The data covers admin and staff accounts and their report counters,
 * departments, canned-message folders, ban lists and kick/ban logs, access and rating logs,
 * transcripts and tel transcripts, language documents, button and group settings, offline
 * messages, advertisements, and the visitor and department-traffic reports. Each data method
 * creates its own DbOperator, prepares and binds one or more statements on it in turn, and closes
 * it in a finally block. Public methods catch and log failures and return a neutral result such as
 * false, 0, -1, an empty array or null. Search and paging methods choose their SQL by the runtime
 * class of the configured database config, and use a BitSet to mark optional placeholders; those
 * bits must line up with the bind order. The report_staff readers and onBulkEvent retry with
 * Timestamp parameters when the Date parameters fail.
 */
package unnamed;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import com.alsara.jchat.AppConfig;
import org.apache.log4j.Logger;
import com.alsara.jchat.metadata.Transcript;
import com.alsara.jchat.metadata.TranscriptSearchCondition;
import java.net.URLEncoder;
import java.util.BitSet;
import java.util.StringTokenizer;
import com.alsara.core.util.XmlUtil;
import com.alsara.jchat.metadata.DefaultXML;
import org.jdom.Document;
import java.sql.SQLException;
import java.util.concurrent.CopyOnWriteArrayList;
import com.alsara.core.util.EventDispatcher;
import com.alsara.core.util.LogEvent;
import com.alsara.core.util.LoggerAdapter;
import java.util.Iterator;
import java.util.Collections;

// Reads and writes staff and admin accounts and the staff report counters through SQL statements.
/**
 * Persists live-help events and settings through plain SQL on connection. Every method opens its own
 * DbOperator and closes it in finally. Failures are logged and turned into a default result
 * (false, 0, "", an empty bean or null) rather than thrown.
 */
// Data access for group settings, advertisement records and the visitor statistics reports.
public class LiveHelpDao extends ChatEventAdapter {
	
	private static final Logger logger = Logger.getLogger(LiveHelpDao.class);
	/**
	 * Every method hands this connector to a new DbOperator. onAuthResult also reads the user
	 * table, the column names and the isEnableMd5 switch from its config. Only the constructor and
	 * setSchema assign it.
	 */
	private ProxoolConnector connection;
	public LiveHelpDao(ProxoolConnector ds){
		this.connection = ds;
	}
	
	/**
	 * Only operators created after this call use the new connector, because each method reads the
	 * field once when it builds its DbOperator. A call already running keeps the connector it
	 * started with.
	 */
	public final void setSchema(ProxoolConnector connection){
		this.connection = connection;
	}


	/**
	 * Checks a login against the configured user table and answers on the session with a
	 * ReplyStatus code: 0 when the password matches, 1 when it does not, 4 when the username has
	 * no row, and 3 when anything in the try throws. The table and column names come from the
	 * connector config and are spliced into the SQL; only the username is a bind parameter. The
	 * reply is sent in the finally block, so a failed query still produces a reply carrying code
	 * 3.
	 */
	@Override
	public final void onAuthResult(ReplyStatus resp, String usr, String password, boolean encrty , HttpSession session) {
		DbOperator sstmt = new DbOperator(this.connection);
		ReplyStatus reply = new ReplyStatus();
	 	reply.setCode(12);
		// An empty password marks the reply as closed. The codes set around this line are
		// overwritten later by the lookup result, so only the closed flag survives from these
		// three lines.
		reply.setClosed(password.length() == 0);
	 	reply.setCode(0);
		try
		{
			// The identifiers from the config must be valid SQL names for this statement to
			// prepare. The same password column name is used again to read the value back.
			String sql = "select "+this.connection.getConfig().getPasswordField()+" from "+this.connection.getConfig().getUserTable()+" where "+this.connection.getConfig().getUsernameField()+"=?";
			sstmt.prepare(sql);
			sstmt.setString(1, usr);
			ResultSet rs = sstmt.executeQuery();
			// Only the first row for the username is compared; any further rows with the same name
			// are ignored.
			if(rs.next()){
				String pswd = rs.getString(this.connection.getConfig().getPasswordField());
				// Bring both sides to the same upper-case encoded form before comparing
				if(this.connection.getConfig().isEnableMd5()){
					// With isEnableMd5 on, the stored value counts as already encoded. A client
					// that sent an encoded password (encrty) only has it upper-cased; a plain one
					// is encoded as UTF-8 first. Both sides end upper-cased, so encoded strings
					// that differ only in letter case still match.
					String _pswd = encrty ? password.toUpperCase() : AppConfig.passwordEncoder.encode(password, "UTF-8");
					String pswd_ = pswd.toUpperCase();
					password = _pswd.toUpperCase();
					pswd = pswd_;
				}
				else{
					// With isEnableMd5 off, the stored password is plain. If the client sent an
					// encoded password, the stored one is encoded the same way and both are
					// upper-cased. If the client sent plain text, both values are compared as
					// read, with case counting.
					if(encrty){
						pswd = AppConfig.passwordEncoder.encode(pswd, "UTF-8").toUpperCase();
						password = password.toUpperCase();
					}
				}
				// Example: stored "abc" and plain input "abc" with isEnableMd5 off and encrty
				// false give code 0, while input "ABC" gives 1.
				reply.setCode(password.equals(pswd) ? 0 : 1);		
			}
			else{
				// The query succeeded but returned no row for the username.
				reply.setCode(4);		
			}
		}
		catch(Exception e){
			logger.error("get client login result error: "+e);
			// Covers query errors, a null stored password and encoder errors alike; the exception
			// text goes only to the log.
			reply.setCode(3);
		}
		finally{
			session.send(reply);
			sstmt.close();
		}
	}

	/**
	 * Deletes the staff row with this id. It returns true only when a row was removed; false
	 * covers both an unknown id and a database error. Department links in staff_department stay in
	 * place here; isEnabledF removes them by staff id.
	 */
	@Override
	public final boolean isEnabledH(int id) {
		DbOperator sstmt = new DbOperator(this.connection);
		try
		{
			String sql = "delete from staff where id=?";
			sstmt.prepare(sql);
			sstmt.setInt(1, id);
			return sstmt.executeUpdate() > 0;
		}
		catch(Exception e){
			logger.error("del staff error: "+e);
			return false;
		}
		finally{
			sstmt.close();
		}
	}

	/**
	 * Deletes the admin row with this id. It returns true only when a row was removed, and false
	 * when none matched or the statement failed.
	 */
	@Override
	public final boolean onFlagG(int id) {
		DbOperator sstmt = new DbOperator(this.connection);
		try
		{
			String sql = "delete from admin where id=?";
			sstmt.prepare(sql);
			sstmt.setInt(1, id);
			return sstmt.executeUpdate() > 0;
		}
		catch(Exception e){
			logger.error("del admin error: "+e);
			return false;
		}
		finally{
			sstmt.close();
		}
	}

	/**
	 * Stores pswd as the admin's password exactly as passed, with no encoding. listFrames marks
	 * every admin password it reads as encrypted, so whatever is stored here is later treated as
	 * already encoded. It returns true when the id matched a row.
	 */
	@Override
	public final boolean onStringEvent(int id, String pswd) {
		DbOperator sstmt = new DbOperator(this.connection);
		try
		{
			String sql = "update admin set password=? where id=?";
			sstmt.prepare(sql);
			sstmt.setString(1, pswd);
			sstmt.setInt(2, id);
			return sstmt.executeUpdate() > 0;
		}
		catch(Exception e){
			logger.error("update admin password error: "+e);
			return false;
		}
		finally{
			sstmt.close();
		}
	}

	/**
	 * Records an admin's last activity time, as the caller's long, together with the IP. It
	 * returns true when the id matched a row and false on no match or an error.
	 */
	@Override
	public final boolean onStatusChange(int id, long time, String ip) {
		DbOperator sstmt = new DbOperator(this.connection);
		try
		{
			String sql = "update admin set last_active_time=?,last_active_ip=? where id=?";
			sstmt.prepare(sql);
			sstmt.setLong(1, time);
			sstmt.setString(2, ip);
			sstmt.setInt(3, id);
			return sstmt.executeUpdate() > 0;
		}
		catch(Exception e){
			logger.error("update admin last logout infomations error: "+e);
			return false;
		}
		finally{
			sstmt.close();
		}
	}

	/**
	 * Loads every admin account of a group as ChatStats objects. Null email and IP columns become
	 * empty strings, and the stored password is copied as is and flagged as encrypted. On any
	 * error the rows read so far are discarded and an empty array comes back, so callers get an
	 * array rather than null.
	 */
	@Override
	public final ChatStats[] listFrames(int groupId) {
		DbOperator sstmt = new DbOperator(this.connection);
		List<ChatStats> adms = new ArrayList<ChatStats>();
		try{
			String sql = "select * from admin where group_id=?";
			sstmt.prepare(sql);
			sstmt.setInt(1, groupId);
			ResultSet rs = sstmt.executeQuery();
			while(rs.next()){
				int id = rs.getInt("id");
				String name = rs.getString("name");
				String password = rs.getString("password");
				String email = rs.getString("email");
				// Callers get "" rather than null for a missing email; the IP below is handled the
				// same way.
				if(email == null)
					email = "";
				long createdTime = rs.getLong("created_time");
				long lastActiveTime = rs.getLong("last_active_time");
				String ip = rs.getString("last_active_ip");
				if(ip == null)
					ip = "";
				ChatStats adm = new ChatStats();
				adm.setId(id);
				adm.setName(name);
				adm.setPassword(password);
				// Admin passwords are always reported as encoded, whatever onStringEvent stored.
				adm.setEncrypted(true);
				adm.setEmail(email);
				adm.setCreationTime(createdTime);
				// last_active_time is carried in the latency field of ChatStats; listFramesB does
				// the same for staff.
				adm.setLatency(lastActiveTime);
				adm.setLastIp(ip);
				adms.add(adm);
			}
		}
		catch(Exception e){
			logger.error("get admin accounts error: "+e);
			// Discards any admins read before the failure, so a partly read group turns into an
			// empty result.
			adms.clear();
		}
		finally{
			sstmt.close();
		}
		// toArray with a zero-length array returns a new array of exactly the list's size, which
		// is empty after an error.
		return adms.toArray(new ChatStats[0]);
	}

	/**
	 * Inserts an admin account and returns its id by looking the new row up by group and name. The
	 * result is 0 when the insert changed nothing, the lookup found nothing, or any statement
	 * threw. When a group already has an admin of that name, the id is that of whichever matching
	 * row the lookup returns first.
	 */
	@Override
	public final int onChatMessage(int groupId, String name, String password, String email, long createdTime, long lastActiveTime, String ip) {
		DbOperator sstmt = new DbOperator(this.connection);
		int id = 0;
		try
		{
			String sql = "insert into admin(group_id,name,password,email,created_time,last_active_time,last_active_ip) values(?,?,?,?,?,?,?)";
			sstmt.prepare(sql);
			sstmt.setInt(1, groupId);
			sstmt.setString(2, name);
			sstmt.setString(3, password);
			sstmt.setString(4, email);
			sstmt.setLong(5, createdTime);
			sstmt.setLong(6, lastActiveTime);
			sstmt.setString(7, ip);
			// The lookup runs only after a successful insert; reusing the operator for the second
			// statement needs no new connection.
			if(sstmt.executeUpdate() > 0){
				sql = "select id from admin where group_id=? and name=?";
				sstmt.prepare(sql);
				sstmt.setInt(1, groupId);
				sstmt.setString(2, name);
				ResultSet rs = sstmt.executeQuery();
				if(rs.next()){
					id = rs.getInt("id");
				}
			}
		}
		catch(Exception e){
			logger.error("add admin error: "+e);
		}
		finally{
			sstmt.close();
		}
		return id;
	}

	/**
	 * Stores pswd as the staff member's password exactly as passed. listFramesB flags every staff
	 * password it reads as encrypted, so the value is later treated as already encoded. It returns
	 * true when the id matched a row.
	 */
	@Override
	public final boolean onStringEventD(int id, String pswd) {
		DbOperator sstmt = new DbOperator(this.connection);
		try
		{
			String sql = "update staff set password=? where id=?";
			sstmt.prepare(sql);
			sstmt.setString(1, pswd);
			sstmt.setInt(2, id);
			return sstmt.executeUpdate() > 0;
		}
		catch(Exception e){
			logger.error("update staff password error: "+e);
			return false;
		}
		finally{
			sstmt.close();
		}
	}

	/**
	 * Overwrites a staff row's running counters and last login details in one UPDATE. The
	 * parameter names differ from the columns: request goes to total_credits, query to
	 * rating_times, requestNum to pick_up_number, replyNum to reject_number, replyTime to
	 * response_total_used_time, replyCount to response_times, onlineTime to online_time and
	 * pickUpTime to pickup_time. The values replace what is stored; nothing is added to the old
	 * totals here, unlike onBulkEvent. It returns true when the id matched a row.
	 */
	@Override
	public final boolean onLongEvent(int id, int request, int query, long time,
							   String ip, int requestNum, int replyNum, long replyTime, int replyCount, long onlineTime, long pickUpTime) {
		DbOperator sstmt = new DbOperator(this.connection);
		try
		{
			String sql = "update staff set total_credits=?,rating_times=?,last_active_time=?,last_active_ip=?,pick_up_number=?,reject_number=?,response_total_used_time=?,response_times=?," +
					"online_time=?,pickup_time=? where id=?";
			sstmt.prepare(sql);
			sstmt.setInt(1, request);
			sstmt.setInt(2, query);
			sstmt.setLong(3, time);
			sstmt.setString(4, ip);
			sstmt.setInt(5, requestNum);
			sstmt.setInt(6, replyNum);
			sstmt.setLong(7, replyTime);
			sstmt.setInt(8, replyCount);
			sstmt.setLong(9, onlineTime);
			sstmt.setLong(10, pickUpTime);
			sstmt.setInt(11, id);
			return sstmt.executeUpdate() > 0;
		}
		catch(Exception e){
			logger.error("update staff last logout infomations error: "+e);
			return false;
		}
		finally{
			sstmt.close();
		}
	}

	/**
	 * Adds a staff member's counters to today's report_staff row, keyed by date, name and group.
	 * It first counts matching rows: with none it inserts the values as given, otherwise it reads
	 * the stored totals and writes back stored plus new. Parameters map to columns as in
	 * onLongEvent, but here the pickup column is pick_up_time. If anything in this sequence
	 * throws, the whole sequence reruns with a Timestamp instead of a Date; the result is false
	 * only when the retry fails as well.
	 */
	@Override
	public final boolean onBulkEvent(int catId, String name, int request, int query, int requestNum, int replyNum, long replyTime,
								  int replyCount, long onlineTime, long pickUpTime) {
		DbOperator sstmt = new DbOperator(this.connection);
		// All three statements use the key date, name and group_id. The same SELECT, INSERT and
		// UPDATE texts serve both the Date pass and the Timestamp retry, with only the date
		// binding changed.
		String sSql = "SELECT COUNT(id) as n FROM report_staff WHERE date=? AND name=? AND group_id=?";
		String iSql = "INSERT INTO report_staff (group_id,name,total_credits,rating_times ,pick_up_number ,reject_number,response_total_used_time ,response_times ,online_time ,date,pick_up_time) VALUES(?,?,?,?,?,?,?,?,?,?,?)";
		String uSql = "UPDATE report_staff SET total_credits=?,rating_times=?,pick_up_number=?,reject_number=?,response_total_used_time=?,response_times=?,online_time=?,pick_up_time=? WHERE date=? AND name=? AND group_id=?";
		// The Date is bound in the first pass and the Timestamp only in the retry in the catch
		// block; each comes from its own clock read.
		Date date = new Date(System.currentTimeMillis());
		Timestamp time = new Timestamp(System.currentTimeMillis());
		try
		{
			sstmt.prepare(sSql);
			sstmt.setDate(1, date);
			sstmt.setString(2, name);
			sstmt.setInt(3, catId);
			ResultSet rs = sstmt.executeQuery();
			boolean isExist = false;
			// The count query yields one row. Any positive count marks the day as existing and
			// selects the update path.
			while (rs.next()) {
				if (rs.getInt("n") > 0) {
					isExist = true;
				}
			}

			// No row yet for this day, name and group, so the day's first totals are the values
			// passed in.
			if (!isExist) {
				sstmt.prepare(iSql);
				sstmt.setInt(1, catId);
				sstmt.setString(2, name);
				sstmt.setInt(3, request);
				sstmt.setInt(4, query);
				sstmt.setInt(5, requestNum);
				sstmt.setInt(6, replyNum);
				sstmt.setLong(7, replyTime);
				sstmt.setInt(8, replyCount);
				sstmt.setLong(9, onlineTime);
				sstmt.setDate(10, date);
				// pick_up_time is placed last, at position 11, after the date at 10, following the
				// column list of iSql.
				sstmt.setLong(11, pickUpTime);

				sstmt.executeUpdate();

			} else {
				// Reads the stored totals of the day's row. If several rows match, the loop keeps
				// the last one read, and the UPDATE below writes the summed values into every
				// matching row.
				sSql = "SELECT total_credits,rating_times ,pick_up_number ,reject_number,response_total_used_time ,response_times ,online_time,pick_up_time FROM report_staff WHERE date=? AND name=? AND group_id=?";
				sstmt.prepare(sSql);
				sstmt.setDate(1, date);
				sstmt.setString(2, name);
				sstmt.setInt(3, catId);

				rs = sstmt.executeQuery();
				int sReq =0;
				int sQuery =0;
				int sReqNum = 0;
				int sReplyNum =0;
				long sReplyTime = 0;
				int sReplyCnt = 0;
				long sOnlineTime = 0;
				long sPickUpTime = 0;
				while (rs.next()) {
					 sReq = rs.getInt("total_credits");
					 sQuery = rs.getInt("rating_times");
					 sReqNum = rs.getInt("pick_up_number");
					 sReplyNum = rs.getInt("reject_number");
					 sReplyTime = rs.getLong("response_total_used_time");
					 sReplyCnt = rs.getInt("response_times");
					 sOnlineTime = rs.getLong("online_time");
					 sPickUpTime = rs.getLong("pick_up_time");

				}
				sstmt.prepare(uSql);
				// Each stored counter is summed with its new value. For example, a stored
				// total_credits of 12 and a request of 5 write 17, and a stored online_time of
				// 3000 plus an onlineTime of 1200 writes 4200.
				sstmt.setInt(1, request+sReq);
				sstmt.setInt(2, query+sQuery);
				sstmt.setInt(3, requestNum + sReqNum);
				sstmt.setInt(4, replyNum + sReplyNum);
				sstmt.setLong(5, replyTime + sReplyTime);
				sstmt.setInt(6, replyCount + sReplyCnt);
				sstmt.setLong(7, onlineTime+ sOnlineTime);
				sstmt.setLong(8, pickUpTime + sPickUpTime);
				// The key values are bound after the eight SET values, in the order of the WHERE
				// clause: date, then name, then group_id.
				sstmt.setDate(9, date);
				sstmt.setString(10, name);
				sstmt.setInt(11, catId);

				sstmt.executeUpdate();
			}
			// Reached after either branch. The update counts are not checked, so true means no
			// statement threw, not that a row changed.
			return true;
		}
		catch(Exception e){
			// Retry with a timestamp for databases whose date column does not accept a java.sql.Date
			try {
				// The retry runs the same steps in the order check, then sum-and-update or insert,
				// binding the Timestamp where the first pass bound the Date: position 1 of the
				// SELECTs, 9 of the UPDATE and 10 of the INSERT.
				String timeSql = "SELECT COUNT(id) as n FROM report_staff WHERE date=? AND name=? AND group_id=?";
				sstmt.prepare(timeSql);
				sstmt.setTimestamp(1, time);
				sstmt.setString(2, name);
				sstmt.setInt(3, catId);
				ResultSet rs = sstmt.executeQuery();
				boolean isExist = false;
				while (rs.next()) {
					if (rs.getInt("n") > 0) {
						isExist = true;
					}
				}
				// Unlike the first pass, the existing-row branch comes first here; the SQL and
				// bindings of each branch are the same as above.
				if (isExist) {
					sSql = "SELECT total_credits,rating_times ,pick_up_number ,reject_number,response_total_used_time ,response_times ,online_time,pick_up_time FROM report_staff WHERE date=? AND name=? AND group_id=?";
					sstmt.prepare(sSql);
					sstmt.setTimestamp(1, time);
					sstmt.setString(2, name);
					sstmt.setInt(3, catId);

					rs = sstmt.executeQuery();
					int sReq = 0;
					int sQuery = 0;
					int sReqNum = 0;
					int sReplyNum = 0;
					long sReplyTime = 0;
					int sReplyCnt = 0;
					long sOnlineTime = 0;
					long sPickUpTime = 0;
					while (rs.next()) {
						sReq = rs.getInt("total_credits");
						sQuery = rs.getInt("rating_times");
						sReqNum = rs.getInt("pick_up_number");
						sReplyNum = rs.getInt("reject_number");
						sReplyTime = rs.getLong("response_total_used_time");
						sReplyCnt = rs.getInt("response_times");
						sOnlineTime = rs.getLong("online_time");
						sPickUpTime = rs.getLong("pick_up_time");
					}
					sstmt.prepare(uSql);
					sstmt.setInt(1, request + sReq);
					sstmt.setInt(2, query + sQuery);
					sstmt.setInt(3, requestNum + sReqNum);
					sstmt.setInt(4, replyNum + sReplyNum);
					sstmt.setLong(5, replyTime + sReplyTime);
					sstmt.setInt(6, replyCount + sReplyCnt);
					sstmt.setLong(7, onlineTime + sOnlineTime);
					sstmt.setLong(8, pickUpTime + sPickUpTime);
					sstmt.setTimestamp(9, time);
					sstmt.setString(10, name);
					sstmt.setInt(11, catId);

					sstmt.executeUpdate();
				} else {
					sstmt.prepare(iSql);
					sstmt.setInt(1, catId);
					sstmt.setString(2, name);
					sstmt.setInt(3, request);
					sstmt.setInt(4, query);
					sstmt.setInt(5, requestNum);
					sstmt.setInt(6, replyNum);
					sstmt.setLong(7, replyTime);
					sstmt.setInt(8, replyCount);
					sstmt.setLong(9, onlineTime);
					sstmt.setTimestamp(10, time);
					sstmt.setLong(11, pickUpTime);

					sstmt.executeUpdate();
				}
				// True after the retry finished its branch without throwing; the first failure is
				// not logged.
				return true;
			}catch (Exception e2) {
				logger.error("Update Staff Info For Report error: "+e2);
			}
			// Reached only when the retry also failed; only the retry's error is logged.
			return false;
		}
		finally{
			sstmt.close();
		}
	}

	/**
	 * Loads a group's staff accounts with their counters, then adds each member's department ids
	 * from staff_department. Columns land in ChatStats fields under other names: total_credits in
	 * totalChats, rating_times in requests, pick_up_number in pageCount, reject_number in
	 * replyCount, response_total_used_time in responseTotal, response_times in reportCount,
	 * online_time in otherTotal and pickup_time in totalWait. Any failure, including one in the
	 * department pass, yields an empty array.
	 */
	@Override
	public final ChatStats[] listFramesB(int groupId) {
		DbOperator sstmt = new DbOperator(this.connection);
		List<ChatStats> stfs = new ArrayList<ChatStats>();
		ChatStats[] stfs1 = null;
		try{
			String sql = "select * from staff where group_id=?";
			sstmt.prepare(sql);
			sstmt.setInt(1, groupId);
			ResultSet rs = sstmt.executeQuery();
			while(rs.next()){
				int id = rs.getInt("id");
				String name = rs.getString("name");
				String password = rs.getString("password");
				String email = rs.getString("email");
				if(email == null)
					email = "";
				int request = rs.getInt("total_credits");
				int query = rs.getInt("rating_times");
				long createdTime = rs.getLong("created_time");
				long lastActiveTime = rs.getLong("last_active_time");
				String ip = rs.getString("last_active_ip");
				if(ip == null)
					ip = "";
				int requestNum = rs.getInt("pick_up_number");
				int replyNum = rs.getInt("reject_number");
				long replyTime = rs.getLong("response_total_used_time");
				int replyCount = rs.getInt("response_times");
				long onlineTime = rs.getLong("online_time");
				long pickUpTime = rs.getLong("pickup_time");
				ChatStats stf = new ChatStats();
				stf.setId(id);
				stf.setName(name);
				stf.setPassword(password);
				// Staff passwords are always reported as encoded, whatever onStringEventD stored.
				stf.setEncrypted(true);
				stf.setEmail(email);
				stf.setTotalChats(request);
				stf.setRequests(query);
				stf.setCreationTime(createdTime);
				// last_active_time is carried in the latency field, as in listFrames for admins.
				stf.setLatency(lastActiveTime);
				stf.setLastIp(ip);
				stf.setPageCount(requestNum);
				stf.setReplyCount(replyNum);
				stf.setResponseTotal(replyTime);
				stf.setReportCount(replyCount);
				stf.setOtherTotal(onlineTime);
				stf.setTotalWait(pickUpTime);
				stfs.add(stf);
			}
			// The array is taken before the department pass so each entry can be filled in place
			// by index; the list and the array hold the same ChatStats objects.
			stfs1 = stfs.toArray(new ChatStats[0]);
			// Prepared once and rebound with each staff id, so n staff members cost n further
			// queries on the same operator. Department ids are added in the order their rows come
			// back.
			sql = "select department_id from staff_department where staff_id=?";
			sstmt.prepare(sql);
			for(int i = 0; i < stfs1.length; i++){
				sstmt.setInt(1, stfs1[i].getId());
				rs = sstmt.executeQuery();
				while(rs.next()){
					int departmentId = rs.getInt("department_id");
					stfs1[i].addEntryId(departmentId);
				}
			}
		}
		catch(Exception e){
			logger.error("get staff accounts error: "+e);
			stfs.clear();
			// A failure in either pass discards all staff rows, so a partly built array never
			// reaches the caller.
			return new ChatStats[0];
		}
		finally{
			sstmt.close();
		}
		// On success this is the array built above; it is empty but not null when the group has no
		// staff.
		return stfs1;
	}

	/**
	 * Inserts a staff account with its initial total_credits and rating_times and returns the new
	 * id, found by group and name. The other counters are not set by this insert. The result is 0
	 * when nothing was inserted, the lookup failed, or a statement threw; with duplicate names in
	 * a group, it is the id of the first row the lookup yields.
	 */
	@Override
	public final int onRouteEvent(int groupId, String name, String password, String email,
							int totalCredits, int ratingTimes, long createdTime, long lastActiveTime, String ip) {
		DbOperator sstmt = new DbOperator(this.connection);
		int id = 0;
		try
		{
			String sql = "insert into staff(group_id,name,password,email,total_credits,rating_times,created_time,last_active_time,last_active_ip) values(?,?,?,?,?,?,?,?,?)";
			sstmt.prepare(sql);
			sstmt.setInt(1, groupId);
			sstmt.setString(2, name);
			sstmt.setString(3, password);
			sstmt.setString(4, email);
			sstmt.setInt(5, totalCredits);
			sstmt.setInt(6, ratingTimes);
			sstmt.setLong(7, createdTime);
			sstmt.setLong(8, lastActiveTime);
			sstmt.setString(9, ip);
			if(sstmt.executeUpdate() > 0){
				sql = "select id from staff where group_id=? and name=?";
				sstmt.prepare(sql);
				sstmt.setInt(1, groupId);
				sstmt.setString(2, name);
				ResultSet rs = sstmt.executeQuery();
				if(rs.next()){
					id = rs.getInt("id");
				}
			}
		}
		catch(Exception e){
			logger.error("add staff error: "+e);
		}
		finally{
			sstmt.close();
		}
		return id;
	}




  /**
   * Counts a group's transcripts whose start_time lies strictly between the begin and end dates,
   * narrowed by each non-empty filter of the condition. The SQL and the bindings are built in two
   * passes that must agree: each optional placeholder sets a bit as it is appended, and the second
   * pass binds in bit order, advancing i once per value. The result is 0 on error as well as when
   * nothing matches.
   */
  @Override
  public final int countTranscripts(TranscriptSearchCondition transcriptSearchCondition) {
    int number = 0;
    DbOperator dbOperator = new DbOperator(this.connection);
    try {
      int i = 0;
      // Bits 1 to 8 each stand for one optional placeholder, in the order they appear in the SQL.
      // Bit 0 is set alongside bit 1, but nothing is bound for it.
      BitSet bitSet = new BitSet();
      StringBuffer stringBuffer = new StringBuffer();

      stringBuffer.append("SELECT ");
      stringBuffer.append("count(*) as n");
      stringBuffer.append(" FROM ");
      stringBuffer.append("transcript");
      stringBuffer.append(" WHERE ");
      stringBuffer.append("group_id=?");
      stringBuffer.append(" AND ");
      stringBuffer.append("start_time>?");
      stringBuffer.append(" AND ");
      stringBuffer.append("start_time<?");

      // The filter is switched on by a non-empty getVisitorName, while the value bound for it at
      // bit 1 is getVisitorNick wrapped in % wildcards.
      if (!transcriptSearchCondition.getVisitorName().equals("")) {
        bitSet.set(0);
        stringBuffer.append(" AND ");
        stringBuffer.append("(");
        bitSet.set(1);
        stringBuffer.append("LOWER(visitor_nick) like LOWER(?))");
      }
      if (!transcriptSearchCondition.getVisitorCountry().equals("")) {
        bitSet.set(2);
        stringBuffer.append(" AND ");
        stringBuffer.append("LOWER(visitor_country)=LOWER(?)");
      }
      // The UUID is compared exactly, unlike the other text filters, which are lowered on both
      // sides.
      if (!transcriptSearchCondition.getUUID().equals("")) {
        bitSet.set(3);
        stringBuffer.append(" AND ");
        stringBuffer.append("visitor_uuid=?");
      }
      if (!transcriptSearchCondition.getDepartmentName().equals("")) {
        bitSet.set(4);
        stringBuffer.append(" AND ");
        stringBuffer.append("LOWER(department_name)=LOWER(?)");
      }
      if (!transcriptSearchCondition.getStaffName().equals("")) {
        bitSet.set(5);
        stringBuffer.append(" AND ");
        stringBuffer.append("LOWER(staff_name)=LOWER(?)");
      }
      // One keyword fills three placeholders, matched against question, plain and remark. The OR
      // terms sit in parentheses so the group is ANDed with the other filters as a whole.
      if (!transcriptSearchCondition.getSearchKeyWords().equals("")) {
        bitSet.set(6);
        stringBuffer.append(" AND ");
        stringBuffer.append("(LOWER(question) like LOWER(?)");
        bitSet.set(7);
        stringBuffer.append(" OR ");
        stringBuffer.append("LOWER(plain) like LOWER(?)");
        bitSet.set(8);
        stringBuffer.append(" OR ");
        stringBuffer.append("LOWER(remark) like LOWER(?))");
      }

      dbOperator.prepare(stringBuffer.toString());

      // Placeholders 1 to 3 are fixed, and optional ones follow from 4 in bit order. For example,
      // a country and a staff name alone bind the country at 4 and the staff name at 5.
      i++; dbOperator.setInt(i, transcriptSearchCondition.getGroupId());
      i++; dbOperator.setLong(i, transcriptSearchCondition.getBeginDate());
      i++; dbOperator.setLong(i, transcriptSearchCondition.getEndDate());

      bitSet.get(0);

      if (bitSet.get(1)) {
        i++; dbOperator.setString(i, new StringBuilder("%").append(transcriptSearchCondition.getVisitorNick()).append("%").toString());
      }
      if (bitSet.get(2)) {
        i++; dbOperator.setString(i, transcriptSearchCondition.getVisitorCountry());
      }
      if (bitSet.get(3)) {
        i++; dbOperator.setString(i, transcriptSearchCondition.getUUID());
      }
      if (bitSet.get(4)) {
        i++; dbOperator.setString(i, transcriptSearchCondition.getDepartmentName());
      }
      if (bitSet.get(5)) {
        i++; dbOperator.setString(i, transcriptSearchCondition.getStaffName());
      }
      if (bitSet.get(6)) {
        // The keyword is URL-encoded as UTF-8 before it is wrapped, so it is compared in that
        // encoded form; for example "a b" is bound as "%a+b%". Bits 7 and 8 bind the same value.
        i++; dbOperator.setString(i, new StringBuilder("%").append(URLEncoder.encode(transcriptSearchCondition.getSearchKeyWords(), "utf-8")).append("%").toString());
      }
      if (bitSet.get(7)) {
        i++; dbOperator.setString(i, new StringBuilder("%").append(URLEncoder.encode(transcriptSearchCondition.getSearchKeyWords(), "utf-8")).append("%").toString());
      }
      if (bitSet.get(8)) {
        i++; dbOperator.setString(i, new StringBuilder("%").append(URLEncoder.encode(transcriptSearchCondition.getSearchKeyWords(), "utf-8")).append("%").toString());
      }

      ResultSet resultSet = dbOperator.executeQuery();

      // COUNT returns a single row; the loop keeps the last value read, which is that row's count.
      while (resultSet.next()) {
        number = resultSet.getInt("n");
      }
    } catch (Exception e) {
      logger.error(new StringBuilder("search DB count error: ").append(e).toString());
    } finally {
      dbOperator.close();
    }

    return number;
  }

  /**
   * Returns one page of a group's transcripts, newest first, with the same filters and bit-driven
   * binding as countTranscripts. The paging SQL depends on the runtime class of the configured
   * database config: LIMIT for DatabaseConfigLoader3, and a ROW_NUMBER subquery for
   * DatabaseConfigLoader and DatabaseConfigLoader2. Each row becomes a TranscriptRecord that
   * carries the search condition. With any other config class the SQL stays empty, the prepare
   * fails, and, as with any error, the result is an empty array.
   */
  @Override
  public final Transcript[] searchTranscripts(TranscriptSearchCondition transcriptSearchCondition) {
    ArrayList transcriptList = new ArrayList();
    DbOperator dbOperator = new DbOperator(this.connection);
    try {
      int i = 0;
      BitSet bitSet = new BitSet();
      StringBuffer stringBuffer = new StringBuffer();

      // The paging syntax depends on the configured database
      if ((AppConfig.getConnector().getConfig() instanceof DatabaseConfigLoader3)) {
        // The filter clauses of all three forms repeat those of countTranscripts, so a change to
        // one filter has to be made in every copy to keep the counts and the pages consistent.
        stringBuffer.append("SELECT ");
        stringBuffer.append("*");
        stringBuffer.append(" FROM ");
        stringBuffer.append("transcript");
        stringBuffer.append(" WHERE ");
        stringBuffer.append("group_id=?");
        stringBuffer.append(" AND ");
        stringBuffer.append("start_time>?");
        stringBuffer.append(" AND ");
        stringBuffer.append("start_time<?");

        if (!transcriptSearchCondition.getVisitorName().equals("")) {
          bitSet.set(0);
          stringBuffer.append(" AND ");
          stringBuffer.append("(");
          bitSet.set(1);
          stringBuffer.append("LOWER(visitor_nick) like LOWER(?))");
        }
        if (!transcriptSearchCondition.getVisitorCountry().equals("")) {
          bitSet.set(2);
          stringBuffer.append(" AND ");
          stringBuffer.append("LOWER(visitor_country)=LOWER(?)");
        }
        if (!transcriptSearchCondition.getUUID().equals("")) {
          bitSet.set(3);
          stringBuffer.append(" AND ");
          stringBuffer.append("visitor_uuid=?");
        }
        if (!transcriptSearchCondition.getDepartmentName().equals("")) {
          bitSet.set(4);
          stringBuffer.append(" AND ");
          stringBuffer.append("LOWER(department_name)=LOWER(?)");
        }
        if (!transcriptSearchCondition.getStaffName().equals("")) {
          bitSet.set(5);
          stringBuffer.append(" AND ");
          stringBuffer.append("LOWER(staff_name)=LOWER(?)");
        }
        if (!transcriptSearchCondition.getSearchKeyWords().equals("")) {
          bitSet.set(6);
          stringBuffer.append(" AND ");
          stringBuffer.append("(LOWER(question) like LOWER(?)");
          bitSet.set(7);
          stringBuffer.append(" OR ");
          stringBuffer.append("LOWER(plain) like LOWER(?)");
          bitSet.set(8);
          stringBuffer.append(" OR ");
          stringBuffer.append("LOWER(remark) like LOWER(?))");
        }

        // MySQL's LIMIT a,b skips a rows and then returns at most b rows: a is the start row
        // number and b the rows from there to the end row number. For example, start 20 and end
        // 40 give the 21st to 40th newest matches.
        stringBuffer.append(" order by start_time desc LIMIT ");
        // The row numbers are spliced into the SQL as integers, so they take no bind slot and the
        // placeholder numbering stays the same in every form.
        stringBuffer.append(transcriptSearchCondition.getStartRowNumber());
        stringBuffer.append(",");
        stringBuffer.append(transcriptSearchCondition.getEndRowNumber() - transcriptSearchCondition.getStartRowNumber());
      } else if ((AppConfig.getConnector().getConfig() instanceof DatabaseConfigLoader)) {
        // The filtered rows, newest first, are numbered in a subquery, and the outer query keeps
        // rownum above the start and up to the end. For example, start 0 and end 20 give the 20
        // newest matches.
        stringBuffer.append("SELECT * FROM (");
        stringBuffer.append("SELECT ");
        stringBuffer.append("ROW_NUMBER() OVER() AS rownum,ordered.*");
        stringBuffer.append(" FROM ");
        stringBuffer.append("(SELECT * FROM transcript");
        stringBuffer.append(" WHERE ");
        stringBuffer.append("group_id=?");
        stringBuffer.append(" AND ");
        stringBuffer.append("start_time>?");
        stringBuffer.append(" AND ");
        stringBuffer.append("start_time<?");

        if (!transcriptSearchCondition.getVisitorName().equals("")) {
          bitSet.set(0);
          stringBuffer.append(" AND ");
          stringBuffer.append("(");
          bitSet.set(1);
          stringBuffer.append("LOWER(visitor_nick) like LOWER(?))");
        }
        if (!transcriptSearchCondition.getVisitorCountry().equals("")) {
          bitSet.set(2);
          stringBuffer.append(" AND ");
          stringBuffer.append("LOWER(visitor_country)=LOWER(?)");
        }
        if (!transcriptSearchCondition.getUUID().equals("")) {
          bitSet.set(3);
          stringBuffer.append(" AND ");
          stringBuffer.append("visitor_uuid=?");
        }
        if (!transcriptSearchCondition.getDepartmentName().equals("")) {
          bitSet.set(4);
          stringBuffer.append(" AND ");
          stringBuffer.append("LOWER(department_name)=LOWER(?)");
        }
        if (!transcriptSearchCondition.getStaffName().equals("")) {
          bitSet.set(5);
          stringBuffer.append(" AND ");
          stringBuffer.append("LOWER(staff_name)=LOWER(?)");
        }
        if (!transcriptSearchCondition.getSearchKeyWords().equals("")) {
          bitSet.set(6);
          stringBuffer.append(" AND ");
          stringBuffer.append("(LOWER(question) like LOWER(?)");
          bitSet.set(7);
          stringBuffer.append(" OR ");
          stringBuffer.append("LOWER(plain) like LOWER(?)");
          bitSet.set(8);
          stringBuffer.append(" OR ");
          stringBuffer.append("LOWER(remark) like LOWER(?))");
        }

        stringBuffer.append(" order by start_time desc) AS ordered) AS tmp WHERE rownum >");
        stringBuffer.append(transcriptSearchCondition.getStartRowNumber());
        stringBuffer.append(" AND rownum <=");
        stringBuffer.append(transcriptSearchCondition.getEndRowNumber());
      } else if ((AppConfig.getConnector().getConfig() instanceof DatabaseConfigLoader2)) {
        // Here ROW_NUMBER runs over the filtered transcripts ordered by start_time desc, and the
        // outer query keeps the page. The start bound is exclusive and the end bound inclusive,
        // so start 0 and end 20 select pageNum 1 to 20.
        stringBuffer = new StringBuffer();

        stringBuffer.append("SELECT * FROM (SELECT *, ROW_NUMBER() OVER (order by start_time desc) as pageNum from transcript WHERE ");
        stringBuffer.append("group_id=?");
        stringBuffer.append(" AND ");
        stringBuffer.append("start_time>?");
        stringBuffer.append(" AND ");
        stringBuffer.append("start_time<?");

        if (!transcriptSearchCondition.getVisitorName().equals("")) {
          bitSet.set(0);
          stringBuffer.append(" AND ");
          stringBuffer.append("(");
          bitSet.set(1);
          stringBuffer.append("LOWER(visitor_nick) like LOWER(?))");
        }
        if (!transcriptSearchCondition.getVisitorCountry().equals("")) {
          bitSet.set(2);
          stringBuffer.append(" AND ");
          stringBuffer.append("LOWER(visitor_country)=LOWER(?)");
        }
        if (!transcriptSearchCondition.getUUID().equals("")) {
          bitSet.set(3);
          stringBuffer.append(" AND ");
          stringBuffer.append("visitor_uuid=?");
        }
        if (!transcriptSearchCondition.getDepartmentName().equals("")) {
          bitSet.set(4);
          stringBuffer.append(" AND ");
          stringBuffer.append("LOWER(department_name)=LOWER(?)");
        }
        if (!transcriptSearchCondition.getStaffName().equals("")) {
          bitSet.set(5);
          stringBuffer.append(" AND ");
          stringBuffer.append("LOWER(staff_name)=LOWER(?)");
        }
        if (!transcriptSearchCondition.getSearchKeyWords().equals("")) {
          bitSet.set(6);
          stringBuffer.append(" AND ");
          stringBuffer.append("(LOWER(question) like LOWER(?)");
          bitSet.set(7);
          stringBuffer.append(" OR ");
          stringBuffer.append("LOWER(plain) like LOWER(?)");
          bitSet.set(8);
          stringBuffer.append(" OR ");
          stringBuffer.append("LOWER(remark) like LOWER(?))");
        }

        stringBuffer.append(") as T WHERE T.pageNum > ");
        stringBuffer.append(transcriptSearchCondition.getStartRowNumber());
        stringBuffer.append(" AND T.pageNum <=");
        stringBuffer.append(transcriptSearchCondition.getEndRowNumber());
      }

      dbOperator.prepare(stringBuffer.toString());

      // The binding order is the same for all three SQL forms, because each form lists the filters
      // in the same order and keeps the paging numbers out of the placeholders.
      i++; dbOperator.setInt(i, transcriptSearchCondition.getGroupId());
      i++; dbOperator.setLong(i, transcriptSearchCondition.getBeginDate());
      i++; dbOperator.setLong(i, transcriptSearchCondition.getEndDate());

      bitSet.get(0);

      if (bitSet.get(1)) {
        i++; dbOperator.setString(i, new StringBuilder("%").append(transcriptSearchCondition.getVisitorNick()).append("%").toString());
      }
      if (bitSet.get(2)) {
        i++; dbOperator.setString(i, transcriptSearchCondition.getVisitorCountry());
      }
      if (bitSet.get(3)) {
        i++; dbOperator.setString(i, transcriptSearchCondition.getUUID());
      }
      if (bitSet.get(4)) {
        i++; dbOperator.setString(i, transcriptSearchCondition.getDepartmentName());
      }
      if (bitSet.get(5)) {
        i++; dbOperator.setString(i, transcriptSearchCondition.getStaffName());
      }
      if (bitSet.get(6)) {
        // The keyword is URL-encoded here just as in countTranscripts, so the page and its count
        // match the same rows.
        i++; dbOperator.setString(i, new StringBuilder("%").append(URLEncoder.encode(transcriptSearchCondition.getSearchKeyWords(), "utf-8")).append("%").toString());
      }
      if (bitSet.get(7)) {
        i++; dbOperator.setString(i, new StringBuilder("%").append(URLEncoder.encode(transcriptSearchCondition.getSearchKeyWords(), "utf-8")).append("%").toString());
      }
      if (bitSet.get(8)) {
        i++; dbOperator.setString(i, new StringBuilder("%").append(URLEncoder.encode(transcriptSearchCondition.getSearchKeyWords(), "utf-8")).append("%").toString());
      }

      ResultSet resultSet = dbOperator.executeQuery();

      // visitor_uuid is used as a filter but not read back into the record.
      while (resultSet.next()) {
        String id = resultSet.getString("id");
        String parentSessionId = resultSet.getString("parent_session_id");
        String visitorName = resultSet.getString("visitor_name");
        String visitorNick = resultSet.getString("visitor_nick");
        String visitorCountry = resultSet.getString("visitor_country");
        String visitorIp = resultSet.getString("visitor_ip");
        String visitorProfile = resultSet.getString("visitor_profile");
        long startTime = resultSet.getLong("start_time");
        long pickUpTime = resultSet.getLong("pick_up_time");
        long endTime = resultSet.getLong("end_time");
        String departmentName = resultSet.getString("department_name");
        String staffName = resultSet.getString("staff_name");
        String remark = resultSet.getString("remark");
        String referUrl = resultSet.getString("refer_url");
        Object skippedColumn = null;
        String plain = resultSet.getString("plain");
        String browserType = resultSet.getString("browser_type");
        String displayResoultion = resultSet.getString("display_resoultion");
        int rate = resultSet.getInt("rate");
        int transcriptNum = resultSet.getInt("transcript_num");

        Object skippedColumnAfterCount = null;

        String question = resultSet.getString("question");
        int staffResponseTimes = resultSet.getInt("staff_response_times");
        long staffResponseTotalUsedTime = resultSet.getLong("staff_response_total_used_time");
        String customerProfile = resultSet.getString("customer_profile");
        String refUrl = resultSet.getString("ref_url");
        String keyword = resultSet.getString("keyword");
        String searchEngine = resultSet.getString("search_engine");
        int logoutType = resultSet.getInt("logout_type");

        Transcript transcript = new TranscriptRecord();

        // The group id comes from the condition, which the WHERE clause already requires each row
        // to match.
        transcript.setGroupId(transcriptSearchCondition.getGroupId());
        transcript.setId(id);
        transcript.setParentSessionId(parentSessionId);
        transcript.setVisitorName(visitorName);
        transcript.setVisitorNick(visitorNick);
        transcript.setVisitorCountry(visitorCountry);
        transcript.setVisitorIp(visitorIp);
        transcript.setVisitorProfile(visitorProfile);
        transcript.setStartTime(startTime);
        transcript.setPickUpTime(pickUpTime);
        transcript.setEndTime(endTime);
        transcript.setDepartmentName(departmentName);
        transcript.setStaffName(staffName);
        transcript.setRemark(remark);
        transcript.setReferUrl(referUrl);
        transcript.setPlain(plain);
        transcript.setBrowserType(browserType);
        transcript.setDisplayResoultion(displayResoultion);
        transcript.setRate(rate);
        transcript.setTranscriptNum(transcriptNum);
        transcript.setQuestion(question);
        transcript.setStaffResponseTimes(staffResponseTimes);
        transcript.setStaffResponseTotalUsedTime(staffResponseTotalUsedTime);
        // Each record keeps a reference to the condition it was found with.
        transcript.setTranscriptSearchCondition(transcriptSearchCondition);
        transcript.setCustomerProfile(customerProfile);
        transcript.setRef_url(refUrl);
        transcript.setKeyword(keyword);
        transcript.setSearchEngine(searchEngine);
        transcript.setLogoutType(logoutType);
        transcriptList.add(transcript);
      }
    } catch (Exception e) {
      logger.error(new StringBuilder("search error: ").append(e).toString());
      // A failure midway discards the rows read so far, so the page is either complete or empty.
      transcriptList.clear();
    } finally {
      dbOperator.close();
    }
    Transcript[] transcripts = new Transcript[0];
    // Passing a zero-length array makes toArray allocate a Transcript array of the list's size.
    transcripts = (Transcript[])transcriptList.toArray(transcripts);
    return transcripts;
  }

  /**
   * Inserts a finished transcript, binding all 29 columns in the order of the INSERT column list.
   * The running index i advances once per value, so a column added to the SQL needs its binding at
   * the same position in this list. It returns true when a row was inserted and false when nothing
   * was inserted or a statement threw.
   */
  @Override
  public final boolean onTranscript(Transcript transcript) {
    DbOperator dbOperator = new DbOperator(this.connection);
    int i = 0;
    boolean bool = false;
    try {
      dbOperator.prepare("insert into transcript(id,group_id,parent_session_id,visitor_name,visitor_nick,visitor_country,visitor_ip,visitor_profile,start_time,pick_up_time,end_time,department_name,staff_name,remark,refer_url,plain,browser_type,display_resoultion,rate,transcript_num,question,staff_response_times,staff_response_total_used_time,visitor_uuid,customer_profile,ref_url,keyword,search_engine,logout_type) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");

      i++; dbOperator.setString(i, transcript.getId());
      i++; dbOperator.setInt(i, transcript.getGroupId());
      i++; dbOperator.setString(i, transcript.getParentSessionId());
      i++; dbOperator.setString(i, transcript.getVisitorName());
      i++; dbOperator.setString(i, transcript.getVisitorNick());
      i++; dbOperator.setString(i, transcript.getVisitorCountry());
      i++; dbOperator.setString(i, transcript.getVisitorIp());
      i++; dbOperator.setString(i, transcript.getVisitorProfile());
      i++; dbOperator.setLong(i, transcript.getStartTime());
      i++; dbOperator.setLong(i, transcript.getPickUpTime());
      i++; dbOperator.setLong(i, transcript.getEndTime());
      i++; dbOperator.setString(i, transcript.getDepartmentName());
      i++; dbOperator.setString(i, transcript.getStaffName());
      i++; dbOperator.setString(i, transcript.getRemark());
      i++; dbOperator.setString(i, transcript.getReferUrl());
      i++; dbOperator.setString(i, transcript.getPlain());
      i++; dbOperator.setString(i, transcript.getBrowserType());
      i++; dbOperator.setString(i, transcript.getDisplayResoultion());
      i++; dbOperator.setInt(i, transcript.getRate());
      i++; dbOperator.setInt(i, transcript.getTranscriptNum());
      i++; dbOperator.setString(i, transcript.getQuestion());
      i++; dbOperator.setInt(i, transcript.getStaffResponseTimes());
      i++; dbOperator.setLong(i, transcript.getStaffResponseTotalUsedTime());

      // Only the part of the visitor UUID before the first quote is stored
      StringTokenizer stringTokenizer = new StringTokenizer(transcript.getVisitorUUID() == null ? "" : transcript.getVisitorUUID(), "'");
      // For example, "abc'def" stores "abc". Leading quotes are skipped, so "'abc" also stores
      // "abc". A chat with no UUID (an imported one) stores an empty one.
      i++; dbOperator.setString(i, stringTokenizer.hasMoreTokens() ? stringTokenizer.nextToken() : "");
      // The columns after visitor_uuid continue at position 25, so the UUID binding above must
      // stay between staff_response_total_used_time and customer_profile.
      i++; dbOperator.setString(i, transcript.getCustomerProfile());
      i++; dbOperator.setString(i, transcript.getRef_url());
      i++; dbOperator.setString(i, transcript.getKeyword());
      i++; dbOperator.setString(i, transcript.getSearchEngine());
      i++; dbOperator.setInt(i, transcript.getLogoutType());
      bool = dbOperator.executeUpdate() > 0;
    } catch (Exception e) {
      logger.error(new StringBuilder("add transcript error: ").append(e).toString());
    } finally {
      dbOperator.close();
    }
    return bool;
  }

  /**
   * Deletes a department and then its staff_department links. It returns true only when both
   * deletes removed rows, so deleting a department that has no staff links reports false even
   * though the department row is gone.
   */
  @Override
  public final boolean isEnabledC(int id) {
    DbOperator dbOperator = new DbOperator(this.connection);
    int i = 0;
    boolean bool = false;
    try {
      dbOperator.prepare("delete from department where id=?");
      i++; dbOperator.setInt(i, id);
      bool = dbOperator.executeUpdate() > 0;
    } catch (Exception e) {
      logger.error(new StringBuilder("del department error: ").append(e).toString());
    } finally {
      dbOperator.close();
    }
    // The links are removed only after the department row is gone, and not at all when that delete
    // failed or matched nothing.
    if (bool)
      bool = deleteStaffDepartmentsByDepartmentId(id);
    return bool;
  }

  /**
   * Overwrites every setting of one department by id and returns true when a row changed. The
   * parameters follow the SET list of the statement, including the column spelled gretting.
   */
  @Override
  public final boolean updateConfig(int id, String name, boolean saveLog, boolean shareLog, String departmentEmail, boolean visible, boolean displayChatQueue, int logExpireDays, boolean enableSendEmail, String gretting, String awayMessage, boolean memberOnly) {
    DbOperator dbOperator = new DbOperator(this.connection);
    int i = 0;
    boolean bool = false;
    try {
      dbOperator.prepare("update department set name=?,save_log=?,share_log=?,department_email=?,visible=?,display_chat_queue=?,log_expire_days=?,enable_send_email=?,gretting=?,away_message=?,member_only=? where id=?");

      i++; dbOperator.setString(i, name);
      i++; dbOperator.setBoolean(i, saveLog);
      i++; dbOperator.setBoolean(i, shareLog);
      i++; dbOperator.setString(i, departmentEmail);
      i++; dbOperator.setBoolean(i, visible);
      i++; dbOperator.setBoolean(i, displayChatQueue);
      i++; dbOperator.setInt(i, logExpireDays);
      i++; dbOperator.setBoolean(i, enableSendEmail);
      i++; dbOperator.setString(i, gretting);
      i++; dbOperator.setString(i, awayMessage);
      i++; dbOperator.setBoolean(i, memberOnly);
      // The id goes last, at position 12, matching the WHERE clause after the eleven SET columns.
      i++; dbOperator.setInt(i, id);

      bool = dbOperator.executeUpdate() > 0;
    } catch (Exception e) {
      logger.error(new StringBuilder("update department error: ").append(e).toString());
    } finally {
      dbOperator.close();
    }

    return bool;
  }





    /**
     * Inserts a department and returns its id, found by group and name; the result is 0 on failure
     * or when the lookup finds nothing. Parameter names differ from the columns: salEnabled goes
     * to save_log, shlEnabled to share_log, description to department_email, dcqEnabled to
     * display_chat_queue, ledLevel to log_expire_days, bypass to enable_send_email, announcement
     * to away_message and moderated to member_only.
     */
    @Override
    public final int saveConfig(int groupId, String name, boolean salEnabled, boolean shlEnabled, String description, boolean visible, boolean dcqEnabled,
            int ledLevel, boolean bypass, String greeting, String announcement, boolean moderated) {
        DbOperator operator = new DbOperator(connection);
        int departmentId = 0;
        try {
            operator.prepare("insert into department (group_id,name,save_log,share_log,department_email,visible,display_chat_queue,log_expire_days,enable_send_email,gretting,away_message,member_only) values(?,?,?,?,?,?,?,?,?,?,?,?)");
            operator.setInt(1, groupId);
            operator.setString(2, name);
            operator.setBoolean(3, salEnabled);
            operator.setBoolean(4, shlEnabled);
            operator.setString(5, description);
            operator.setBoolean(6, visible);
            operator.setBoolean(7, dcqEnabled);
            operator.setInt(8, ledLevel);
            operator.setBoolean(9, bypass);
            operator.setString(10, greeting);
            operator.setString(11, announcement);
            operator.setBoolean(12, moderated);
            int count = operator.executeUpdate();
            if (count > 0) {
                // The new id is found by group and name, so with two departments of the same name
                // in a group the first row returned wins.
                operator.prepare("select id from department where group_id=? and name=?");
                operator.setInt(1, groupId);
                operator.setString(2, name);
                ResultSet rs = operator.executeQuery();
                if (rs.next()) {
                    departmentId = rs.getInt("id");
                }
            }
        } catch (Exception e) {
            logger.error("add department error: " + e);
            return 0;
        } finally {
            operator.close();
        }
        return departmentId;
    }

    /**
     * Loads a group's departments as Room objects, reading the columns back into the fields
     * saveConfig takes them from: department_email into description, log_expire_days into
     * ledLevel, away_message into announcement, member_only into moderated, and so on. Null email,
     * greeting and away-message columns become empty strings. An error yields an empty array.
     */
    @Override
    public final Room[] listAgents(int groupId) {
        DbOperator operator = new DbOperator(connection);
        List<Room> rooms = new ArrayList<Room>();
        try {
            operator.prepare("select * from department where group_id=?");
            operator.setInt(1, groupId);
            ResultSet rs = operator.executeQuery();
            while (rs.next()) {
                int roomId = rs.getInt("id");
                String name = rs.getString("name");
                boolean salEnabled = rs.getBoolean("save_log");
                boolean shlEnabled = rs.getBoolean("share_log");
                String description = rs.getString("department_email");
                if (description == null) {
                    description = "";
                }
                boolean visible = rs.getBoolean("visible");
                boolean dcqEnabled = rs.getBoolean("display_chat_queue");
                int ledLevel = rs.getInt("log_expire_days");
                // enable_send_email is read here, but the Room is built without it.
                boolean eseEnabled = rs.getBoolean("enable_send_email");
                String greeting = rs.getString("gretting");
                if (greeting == null) {
                    greeting = "";
                }
                String announcement = rs.getString("away_message");
                if (announcement == null) {
                    announcement = "";
                }
                boolean moderated = rs.getBoolean("member_only");

                Room room = new Room();
                room.setRoomId(roomId);
                room.setName(name);
                room.setSalEnabled(salEnabled);
                room.setShlEnabled(shlEnabled);
                room.setDescription(description);
                room.setVisible(visible);
                room.setDcqEnabled(dcqEnabled);
                room.setLedLevel(ledLevel);
                room.setEseEnabled(eseEnabled);
                room.setGreeting(greeting);
                room.setAnnouncement(announcement);
                room.setModerated(moderated);
                rooms.add(room);
            }
        } catch (Exception e) {
            logger.error("get departments error: " + e);
            rooms.clear();
        } finally {
            operator.close();
        }
        return rooms.toArray(new Room[0]);
    }

    /**
     * Renames one canned-message folder and returns true when the id matched a row.
     */
    @Override
    public final boolean onStringEventC(int id, String name) {
        DbOperator operator = new DbOperator(connection);
        boolean result = false;
        try {
            operator.prepare("update predefined_message_folder set name=? where id=?");
            operator.setString(1, name);
            operator.setInt(2, id);
            int count = operator.executeUpdate();
            if (count > 0) {
                result = true;
            }
        } catch (Exception e) {
            logger.error("update predefined message folder error: " + e);
        } finally {
            operator.close();
        }
        return result;
    }

    /**
     * Deletes one canned-message folder by id and returns true when a row was removed; the
     * messages filed under it are not touched here.
     */
    @Override
    public final boolean isEnabledE(int id) {
        DbOperator operator = new DbOperator(connection);
        boolean result = false;
        try {
            operator.prepare("delete from predefined_message_folder where id=?");
            operator.setInt(1, id);
            int count = operator.executeUpdate();
            if (count > 0) {
                result = true;
            }
        } catch (Exception e) {
            logger.error("del predefined message folder error: " + e);
        } finally {
            operator.close();
        }
        return result;
    }

    /**
     * Inserts a canned-message folder and returns its id, found by department, name and group. The
     * result is 0 on failure; with a duplicate name in the same department and group, it is the id
     * of the first matching row.
     */
    @Override
    public final int countByGroup(int groupId, int departmentId, String name) {
        DbOperator operator = new DbOperator(connection);
        int folderId = 0;
        try {
            operator.prepare("insert into predefined_message_folder(group_id,department_id,name) values(?,?,?)");
            operator.setInt(1, groupId);
            operator.setInt(2, departmentId);
            operator.setString(3, name);
            int count = operator.executeUpdate();
            if (count > 0) {
                operator.prepare("select id from predefined_message_folder where department_id=? and name=? and group_id=?");
                operator.setInt(1, departmentId);
                operator.setString(2, name);
                operator.setInt(3, groupId);
                ResultSet rs = operator.executeQuery();
                if (rs.next()) {
                    folderId = rs.getInt("id");
                }
            }
        } catch (Exception e) {
            logger.error("add predefined message folder error: " + e);
            return 0;
        } finally {
            operator.close();
        }
        return folderId;
    }

    /**
     * Replaces the text of one canned message and returns true when the id matched a row.
     */
    @Override
    public final boolean onStringEventB(int id, String message) {
        DbOperator operator = new DbOperator(connection);
        boolean result = false;
        try {
            operator.prepare("update predefined_message set message=? where id=?");
            operator.setString(1, message);
            operator.setInt(2, id);
            int count = operator.executeUpdate();
            if (count > 0) {
                result = true;
            }
        } catch (Exception e) {
            logger.error("update predefined message error: " + e);
        } finally {
            operator.close();
        }
        return result;
    }

    /**
     * Deletes one canned message by id and returns true when a row was removed.
     */
    @Override
    public final boolean isEnabledD(int id) {
        DbOperator operator = new DbOperator(connection);
        boolean result = false;
        try {
            operator.prepare("delete from predefined_message where id=?");
            operator.setInt(1, id);
            int count = operator.executeUpdate();
            if (count > 0) {
                result = true;
            }
        } catch (Exception e) {
            logger.error("del predefined message error: " + e);
        } finally {
            operator.close();
        }
        return result;
    }

    /**
     * Inserts a canned message into a folder and returns its id, found by folder and message text.
     * The result is 0 on failure; if the same text already exists in the folder, the id of the
     * first matching row comes back.
     */
    @Override
    public final int countByName(int folderId, String message) {
        DbOperator operator = new DbOperator(connection);
        int messageId = 0;
        try {
            operator.prepare("insert into predefined_message(folder_id,message) values(?,?)");
            operator.setInt(1, folderId);
            operator.setString(2, message);
            int count = operator.executeUpdate();
            if (count > 0) {
                operator.prepare("select id from predefined_message where folder_id=? and message=?");
                operator.setInt(1, folderId);
                operator.setString(2, message);
                ResultSet rs = operator.executeQuery();
                if (rs.next()) {
                    messageId = rs.getInt("id");
                }
            }
        } catch (Exception e) {
            logger.error("add predefined message error: " + e);
            return 0;
        } finally {
            operator.close();
        }
        return messageId;
    }

    /**
     * Builds a group's canned-message tree: one ItemRegistry per folder, then one NamedValue per
     * message, found with a single prepared query rebound for each folder id. The try returns the
     * filled array directly, so the final return runs only after a failure and yields an empty
     * array.
     */
    @Override
    public final ItemRegistry[] listRoutes(int groupId) {
        DbOperator operator = new DbOperator(connection);
        List<ItemRegistry> categoryItems = new ArrayList<ItemRegistry>();
        ItemRegistry categoryItem;
        ResultSet rs;
        try {

            operator.prepare("select * from predefined_message_folder where group_id=?");
            operator.setInt(1, groupId);
            rs = operator.executeQuery();
            while (rs.next()) {
                int id = rs.getInt("id");
                rs.getInt("department_id");
                String name = rs.getString("name");
                categoryItem = new ItemRegistry();
                categoryItem.setId(id);
                categoryItem.setName(name);
                categoryItems.add(categoryItem);
            }
            // The array is taken first so the message pass can add items to each folder by index.
            ItemRegistry[] categoryItemArray = categoryItems.toArray(new ItemRegistry[0]);
            // Prepared once; each folder id is rebound at position 1 and the query rerun, so n
            // folders cost n further queries.
            operator.prepare("select id,message from predefined_message where folder_id=?");
            for (int i = 0; i < categoryItemArray.length; i++) {
                operator.setInt(1, categoryItemArray[i].getId());
                rs = operator.executeQuery();
                while (rs.next()) {
                    int id = rs.getInt("id");
                    String message = rs.getString("message");
                    NamedValue item = new NamedValue();
                    // The message's row id goes into the number field and its text into the label.
                    item.setNumber(id);
                    item.setLabel(message);
                    categoryItemArray[i].addItem(item);
                }
            }
            return categoryItemArray;
        } catch (Exception e) {
            logger.error("get predefined message folders and messages error: " + e);
            categoryItems.clear();
        } finally {
            operator.close();
        }
        return new ItemRegistry[0];
    }

    /**
     * Links a staff member to a department within a group and returns true when the row was
     * inserted.
     */
    @Override
    public final boolean onSlotEvent(int groupId, int staffId, int departmentId) {
        DbOperator operator = new DbOperator(connection);
        boolean result = false;
        try {
            operator.prepare("insert into staff_department(group_id,staff_id,department_id) values(?,?,?)");
            operator.setInt(1, groupId);
            operator.setInt(2, staffId);
            operator.setInt(3, departmentId);
            int count = operator.executeUpdate();
            if (count > 0) {
                result = true;
            }
        } catch (Exception e) {
            logger.error("add staff department relation error: " + e);
        } finally {
            operator.close();
        }
        return result;
    }

    /**
     * Deletes every department link of one staff member. It returns false when the member had no
     * links as well as on error.
     */
    @Override
    public final boolean isEnabledF(int staffId) {
        DbOperator operator = new DbOperator(connection);
        boolean result = false;
        try {
            operator.prepare("delete from staff_department where staff_id=?");
            operator.setInt(1, staffId);
            int count = operator.executeUpdate();
            if (count > 0) {
                result = true;
            }
        } catch (Exception e) {
            logger.error("del staff department relation by staff id error: " + e);
        } finally {
            operator.close();
        }
        return result;
    }

    /**
     * Deletes every staff link of one department, for isEnabledC after the department row is gone.
     * It returns false when the department had no links as well as on error.
     */
    private boolean deleteStaffDepartmentsByDepartmentId(int departmentId) {
        DbOperator operator = new DbOperator(connection);
        boolean result = false;
        try {
            operator.prepare("delete from staff_department where department_id=?");
            operator.setInt(1, departmentId);
            int count = operator.executeUpdate();
            if (count > 0) {
                result = true;
            }
        } catch (Exception e) {
            logger.error("del staff department relation by department id error: " + e);
        } finally {
            operator.close();
        }
        return result;
    }

    /**
     * Adds an entry to a group's ID ban list and returns its row id, found by group and ban_id.
     * The result is 0 on failure; if the same ID is banned twice in a group, the id of the first
     * matching row comes back.
     */
    @Override
    public final int onAgentEvent(int groupId, String bid, int type, String bname, long btime) {
        DbOperator operator = new DbOperator(connection);
        int id = 0;
        try {
            operator.prepare("insert into ban_id_list(group_id,ban_id,executor_type,executor_name,execute_time) values(?,?,?,?,?)");
            operator.setInt(1, groupId);
            operator.setString(2, bid);
            operator.setInt(3, type);
            operator.setString(4, bname);
            operator.setLong(5, btime);
            int count = operator.executeUpdate();
            if (count > 0) {
                operator.prepare("select id from ban_id_list where group_id=? and ban_id=?");
                operator.setInt(1, groupId);
                operator.setString(2, bid);
                ResultSet rs = operator.executeQuery();
                if (rs.next()) {
                    id = rs.getInt("id");
                }
            }
        } catch (Exception e) {
            logger.error("add ban id list error :" + e);
            return 0;
        } finally {
            operator.close();
        }
        return id;
    }

    /**
     * Removes one ID ban entry by its row id and returns true when a row was removed.
     */
    @Override
    public final boolean isEnabledA(int id) {
        DbOperator operator = new DbOperator(connection);
        boolean result = false;
        try {
            operator.prepare("delete from ban_id_list where id=?");
            operator.setInt(1, id);
            int count = operator.executeUpdate();
            if (count > 0) {
                result = true;
            }
        } catch (Exception e) {
            logger.error("del ban id list error: " + e);
        } finally {
            operator.close();
        }
        return result;
    }

    /**
     * Returns a group's ID ban list as ChatRecord objects, with the columns placed in fields named
     * for other uses: the row id in level, ban_id in nick, executor_type in code, executor_name in
     * text and execute_time in timestamp. An error yields an empty array.
     */
    @Override
    public final ChatRecord[] listRecords(int groupId) {
        DbOperator operator = new DbOperator(connection);
        List<ChatRecord> records = new ArrayList<ChatRecord>();
        try {
            operator.prepare("select * from ban_id_list where group_id=?");
            operator.setInt(1, groupId);
            ResultSet rs = operator.executeQuery();
            while (rs.next()) {
                int id = rs.getInt("id");
                String bid = rs.getString("ban_id");
                int type = rs.getInt("executor_type");
                String bname = rs.getString("executor_name");
                long btime = rs.getLong("execute_time");
                ChatRecord record = new ChatRecord();
                record.setLevel(id);
                record.setNick(bid);
                record.setCode(type);
                record.setText(bname);
                record.setTimestamp(btime);
                records.add(record);
            }
        } catch (Exception e) {
            logger.error("get ban id list error: " + e);
            records.clear();
        } finally {
            operator.close();
        }
        return records.toArray(new ChatRecord[0]);
    }

    /**
     * Adds an entry to a group's IP ban list and returns its row id, found by group and ban_ip.
     * The result is 0 on failure; a repeated IP in a group gives the id of the first matching row.
     */
    @Override
    public final int onAgentStatus(int groupId, String bip, int type, String bname, long btime) {
        DbOperator operator = new DbOperator(connection);
        int id = 0;
        try {
            operator.prepare("insert into ban_ip_list(group_id,ban_ip,executor_type,executor_name,execute_time) values(?,?,?,?,?)");
            operator.setInt(1, groupId);
            operator.setString(2, bip);
            operator.setInt(3, type);
            operator.setString(4, bname);
            operator.setLong(5, btime);
            int count = operator.executeUpdate();
            if (count > 0) {
                operator.prepare("select id from ban_ip_list where group_id=? and ban_ip=?");
                operator.setInt(1, groupId);
                operator.setString(2, bip);
                ResultSet rs = operator.executeQuery();
                if (rs.next()) {
                    id = rs.getInt("id");
                }
            }
        } catch (Exception e) {
            logger.error("add ban ip list error: " + e);
            return 0;
        } finally {
            operator.close();
        }
        return id;
    }

    /**
     * Removes one IP ban entry by its row id and returns true when a row was removed.
     */
    @Override
    public final boolean isEnabledB(int id) {
        DbOperator operator = new DbOperator(connection);
        boolean result = false;
        try {
            operator.prepare("delete from ban_ip_list where id=?");
            operator.setInt(1, id);
            int count = operator.executeUpdate();
            if (count > 0) {
                result = true;
            }
        } catch (Exception e) {
            logger.error("del ban ip list error: " + e);
        } finally {
            operator.close();
        }
        return result;
    }

    /**
     * Returns a group's IP ban list as ChatRecord objects, with the same field mapping as
     * listRecords: the row id in level, ban_ip in nick, executor_type in code, executor_name in
     * text and execute_time in timestamp.
     */
    @Override
    public final ChatRecord[] listRecordsB(int groupId) {
        DbOperator operator = new DbOperator(connection);
        List<ChatRecord> records = new ArrayList<ChatRecord>();
        try {
            operator.prepare("select * from ban_ip_list where group_id=?");
            operator.setInt(1, groupId);
            ResultSet rs = operator.executeQuery();
            while (rs.next()) {
                int id = rs.getInt("id");
                String bip = rs.getString("ban_ip");
                int type = rs.getInt("executor_type");
                String bname = rs.getString("executor_name");
                long btime = rs.getLong("execute_time");
                ChatRecord record = new ChatRecord();
                record.setLevel(id);
                record.setNick(bip);
                record.setCode(type);
                record.setText(bname);
                record.setTimestamp(btime);
                records.add(record);
            }
        } catch (Exception e) {
            logger.error("get ban ip list error: " + e);
            records.clear();
        } finally {
            operator.close();
        }
        return records.toArray(new ChatRecord[0]);
    }

    /**
     * Appends one admin login session to admin_access_log and returns true when the row was
     * inserted.
     */
    @Override
    public final boolean onChatSession(int groupId, String adminName, long loginTime, long logoutTime, String ip) {
        DbOperator operator = new DbOperator(connection);
        boolean result = false;
        try {
            operator.prepare("insert into admin_access_log(group_id,admin_name,login_time,logout_time,ip) values(?,?,?,?,?)");
            operator.setInt(1, groupId);
            operator.setString(2, adminName);
            operator.setLong(3, loginTime);
            operator.setLong(4, logoutTime);
            operator.setString(5, ip);
            int count = operator.executeUpdate();
            if (count > 0) {
                result = true;
            }
        } catch (Exception e) {
            logger.error("add admin access log error: " + e);
        } finally {
            operator.close();
        }
        return result;
    }

    /**
     * Appends one staff login session, with its pick, reject and pickup figures, to
     * staff_access_log and returns true when the row was inserted.
     */
    @Override
    public final boolean onQueueEvent(int groupId, String staffName, long loginTime, long logoutTime, String ip, int pickNum, int rejectNum,
            long pickupTime) {
        DbOperator operator = new DbOperator(connection);
        boolean result = false;
        try {
            operator.prepare("insert into staff_access_log(group_id,staff_name,login_time,logout_time,ip,pick_num,reject_num,pickup_time) values(?,?,?,?,?,?,?,?)");
            operator.setInt(1, groupId);
            operator.setString(2, staffName);
            operator.setLong(3, loginTime);
            operator.setLong(4, logoutTime);
            operator.setString(5, ip);
            operator.setInt(6, pickNum);
            operator.setInt(7, rejectNum);
            operator.setLong(8, pickupTime);
            int count = operator.executeUpdate();
            if (count > 0) {
                result = true;
            }
        } catch (Exception e) {
            logger.error("add staff access log error: " + e);
        } finally {
            operator.close();
        }
        return result;
    }

    /**
     * Builds a per-staff summary from visitor_access_log2 as a Missed message with one staff child
     * per name, carrying attributes nm (name), t (all visits) and m (type-3 visits). Rows of type
     * 1 are left out, login_time must lie strictly between the bounds, and the visit must have
     * lasted longer than responseTime. An optional semicolon-separated list of names narrows the
     * report case-insensitively. The result is null on error.
     */
    @Override
    public final Message getSummary(int groupId, String operators, long loginTime, long logoutTime, long responseTime) {
        DbOperator operator = new DbOperator(connection);
        Message message = new Message("Missed");
        // The left join keeps every matching t row, while p has a row only where the same id is of
        // type 3, so total counts all visits per name and miss only the type-3 ones. For example,
        // five visits of which two are type 3 give t=5 and m=2.
        String sql = "SELECT t.staff_name as operator, COUNT(t.staff_name) as total ,  COUNT(p.staff_name) as miss FROM visitor_access_log2 AS t LEFT JOIN (SELECT * FROM visitor_access_log2 AS temp WHERE temp.type ="
                + String.valueOf(3) + " ) AS p ON t.id = p.id " + "WHERE t.group_id =? and t.type <>" + String.valueOf(1)
                + " AND t.login_time > ? and t.login_time <? ";
        // responseTime is spliced in as a number. For example, 30000 keeps visits whose
        // logout_time exceeds login_time by more than 30000.
        sql += " AND t.login_time +" + String.valueOf(responseTime) + " <t.logout_time ";
        List<String> operatorList = new ArrayList<String>();
        if (operators != null && operators.length() != 0) {
            // For example, "ann;;bob" gives [ann, bob]: empty pieces are skipped so every name
            // kept gets its own placeholder.
            String[] array = operators.split(";");
            for (String str : array) {
                if (str.length() != 0) {
                    operatorList.add(str);
                }
            }
            int size = operatorList.size();
            // Separators alone give no name, and so no name filter.
            sql += size == 0 ? "" : "AND ( ";
            // This builds one OR group; two names give "AND ( LOWER(t.staff_name) = LOWER(?) OR
            // LOWER(t.staff_name) = LOWER(?) )".
            for (int i = 0; i < size; i++) {
                if (i == 0) {
                    sql += "LOWER(t.staff_name) = LOWER(?) ";
                } else {
                    sql += "OR LOWER(t.staff_name) = LOWER(?) ";
                }
            }
            sql += size == 0 ? "" : ") ";
        }
        // Grouping is by the exact stored name, so names differing only in case appear as separate
        // children even though the filter ignores case.
        sql += " GROUP BY t.staff_name";
        try {
            operator.prepare(sql);
            operator.setInt(1, groupId);
            operator.setLong(2, loginTime);
            operator.setLong(3, logoutTime);

            int size = operatorList.size();
            for (int i = 0; i < size; i++) {
                // The names take placeholders 4 onward in list order, matching the OR terms
                // appended above.
                operator.setString(4 + i, operatorList.get(i));
            }
            ResultSet rs = operator.executeQuery();
            while (rs.next()) {
                String name = rs.getString("operator");
                int total = rs.getInt("total");
                int miss = rs.getInt("miss");
                Message node = new Message("staff");
                node.putAttribute("nm", name);
                node.putAttribute("t", String.valueOf(total));
                node.putAttribute("m", String.valueOf(miss));
                message.addChild(node);
            }
        } catch (Exception e) {
            logger.error("miss report error: " + e);
            return null;
        } finally {
            operator.close();
        }
        return message;
    }

    /**
     * Appends one visit to visitor_access_log2 and returns true when the row was inserted. This
     * table feeds getSummary, getStats and the country, OS, referrer, keyword and search-engine
     * reports, which read login_time, type, staff_name and the other columns written here.
     */
    @Override
    public final boolean onFullRecord(int groupId, String tid, long loginTime, long logoutTime, String visitorName, String visitorNick, String staffName,
            String ip, String country, int type, String department, String refUrl, String keyword, String searchEngine, String os) {
        DbOperator operator = new DbOperator(connection);
        boolean result = false;
        try {
            operator.prepare("insert into visitor_access_log2(group_id, transcript_id,login_time,logout_time,visitor_name,visitor_nick, staff_name,ip,country,type,department,ref_url,keyword,search_engine,os) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
            operator.setInt(1, groupId);
            operator.setString(2, tid);
            operator.setLong(3, loginTime);
            operator.setLong(4, logoutTime);
            operator.setString(5, visitorName);
            operator.setString(6, visitorNick);
            operator.setString(7, staffName);
            operator.setString(8, ip);
            operator.setString(9, country);
            operator.setInt(10, type);
            operator.setString(11, department);
            operator.setString(12, refUrl);
            operator.setString(13, keyword);
            operator.setString(14, searchEngine);
            operator.setString(15, os);
            int count = operator.executeUpdate();
            if (count > 0) {
                result = true;
            }
        } catch (Exception e) {
            logger.error("add visitor access log2 error: " + e);
        } finally {
            operator.close();
        }
        return result;
    }

    /**
     * Appends one kick or ban action on an IP to kick_ban_ip_log; type goes to executor_type and
     * status to the type column. It returns true when the row was inserted.
     */
    @Override
    public final boolean onGroupStatus(int groupId, int type, String bname, long btime, int status, String bip) {
        DbOperator operator = new DbOperator(connection);
        boolean result = false;
        try {
            operator.prepare("insert into kick_ban_ip_log(group_id,executor_type,executor_name,execute_time,type,ban_ip) values(?,?,?,?,?,?)");
            operator.setInt(1, groupId);
            operator.setInt(2, type);
            operator.setString(3, bname);
            operator.setLong(4, btime);
            operator.setInt(5, status);
            operator.setString(6, bip);
            int count = operator.executeUpdate();
            if (count > 0) {
                result = true;
            }
        } catch (Exception e) {
            logger.error("add kick ban ip log error: " + e);
        } finally {
            operator.close();
        }
        return result;
    }


    

	/**
	 * Appends one kick or ban action on an ID to kick_ban_id_log; type goes to executor_type and
	 * logType to the type column. It returns true when the row was inserted.
	 */
	@Override
	public final boolean onGroupEvent(int groupId,int type, String bname, long eventTime, int logType, String bid){
		DbOperator sql = new DbOperator(connection);
		boolean result = false;
		try {
			String str = "insert into kick_ban_id_log(group_id,executor_type,executor_name,execute_time,type,ban_id) values(?,?,?,?,?,?)";
			sql.prepare(str);
			sql.setInt(1, groupId);
			sql.setInt(2, type);
			sql.setString(3, bname);
			sql.setLong(4,eventTime);
			sql.setInt(5, logType);
			sql.setString(6, bid);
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
	
	/**
	 * Lists the language names stored for a group and type. On error the names joined so far are
	 * returned.
	 */
	@Override
	public final String getLabel(int groupId, int type) {
		DbOperator sql = new DbOperator(connection);
		ResultSet rs;
		String result = "";

		try {
			String str = "SELECT name FROM livehelp_language WHERE group_id=? AND type = ?";
			sql.prepare(str);
			sql.setInt(1, groupId);
			sql.setInt(2, type);
			rs = sql.executeQuery();
			
			// The names are joined with commas. For example, three rows give "en,fr,de". No row
			// gives "".
			while (rs.next()){
				if(result.length()!=0)
					result+=",";
				result += rs.getString("name");
			}
		} catch (Exception e) {
			logger.error("get host language names error: "+e);
		} finally{
			sql.close();
		}
		return result;
	}
	
	/**
	 * Loads a language document by group, type and name and wraps it in a MessageNode. Stored
	 * content is parsed as XML and converted through the service cache. If parsing fails, the
	 * LanguageManager copy for the type and name is used; if no content is stored, a clone of the
	 * type's default XML is used. A type 3 document is renamed MAIN-ENTRANCE. The node's id stays
	 * 1 when no row was found.
	 */
	@Override
	public final MessageNode getBinding(int groupId, int type, String name) {
		DbOperator sql = new DbOperator(connection);
		ResultSet rs = null;
		Message doc = null;
		// This value stays 1 when no row matches, so a node built from a fallback document reports
		// id 1.
		int id = 1;
		String data = "";

		try {
			String str = "SELECT id, content FROM livehelp_language WHERE group_id=? AND type = ? AND name=?";
			sql.prepare(str);
			sql.setInt(1, groupId);
			sql.setInt(2, type);
			sql.setString(3, name);
			rs = sql.executeQuery();

			// With several matching rows, the last one read supplies both the id and the content.
			while (rs.next()){
				id = rs.getInt("id");
				data = rs.getString("content");
			}
			
			// A null content column makes this call throw, which sends control to the outer catch
			// and its LanguageManager copy.
			if (!data.equals("")) {
				try {
					Document langDoc = XmlUtil.parse(data);
					if (langDoc == null)
						logger.error("langDoc in database is null.");
					doc = Services.getInstance()
																.getCache()
																.documentToMessage(langDoc);
				} catch (Exception e0) {
					logger.error("parse host language error "+e0);
					try {
						// Only the parsing failure reaches this fallback; if this call also
						// throws, doc stays null and the default XML below is used.
						doc = LanguageManager.getInstance().getLanguage(type, name);
					} catch (Exception e) {
						logger.error("init default language error "+e0);
					}
				}
			} else 
				doc = DefaultXML.getXmlByType(type).clone();
		} catch (Exception e) {
			// Any error in the query or outside the inner try lands here and takes the
			// LanguageManager copy.
			doc = LanguageManager.getInstance().getLanguage(type, name);
			logger.error("get host language error: "+e);
		} finally{
			sql.close();
		}
		
		// When no source gave a document, the default XML for the type is used.
		if (doc == null)
			doc = DefaultXML.getXmlByType(type).clone();
		// Applied after every fallback, so a type 3 document is renamed whatever its source.
		if(type==3)
			doc.setName("MAIN-ENTRANCE");

		MessageNode hostLang = new MessageNode(id, groupId ,type,name,doc);
		return hostLang;
	}
	
	/**
	 * Rewrites a language row by id, replacing group, type, name and content together, so the row
	 * can move to another group or type. It returns true when the id matched a row.
	 */
	@Override
	public final boolean onTaggedEvent(int id, int groupId,int type, String name, String data) {
		DbOperator sql = new DbOperator(connection);
		boolean result = false;
		
		try {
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
	
	/**
	 * Replaces the remark of one transcript and returns true when the id matched a row. The remark
	 * column is also one of the three columns the keyword search matches.
	 */
	@Override
	public final boolean onPairEvent(String id,String desc){
		DbOperator sql = new DbOperator(connection);
		boolean result = false;
		
		try {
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
	
	/**
	 * Logs a visitor's rating in rate_log and, when a transcript id is given, copies the rating
	 * into that transcript's rate column. The result reflects the last statement run: with a
	 * non-empty id, it is true only when the transcript row was updated, whatever the insert
	 * returned.
	 */
	@Override
	public final boolean onTranscriptSaved(String id,int groupId, String staffName, String visitorName, String visitorNick
				, String ip, long currTime, int degree){
		DbOperator sql = new DbOperator(connection);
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

			// An empty id skips the transcript update and leaves the result of the insert.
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

	/**
	 * Averages a staff member's rating over the group's report_staff rows dated between the two
	 * bounds: the summed total_credits divided by the summed rating_times. The query is first run
	 * with Date bounds; if that throws, it is rerun with Timestamp bounds. The result is 0.0 when
	 * there are no ratings or both attempts fail.
	 */
	@Override
	public final double scoreOf(int groupId,String userName, long startTime, long endTime) {
		DbOperator sql = new DbOperator(connection);
		ResultSet rs;
		int degree = 0;
		int times = 0;
		double avgScore = 0.0D;
		
		// Both forms are made up front: the Dates serve the first attempt and the Timestamps the
		// retry in the catch. BETWEEN includes both bounds.
		java.sql.Date sqlStartTime = new java.sql.Date(startTime);
		java.sql.Date sqlEndTime = new java.sql.Date(endTime);
		
		Timestamp st = new Timestamp(startTime);
		Timestamp et = new Timestamp(endTime);
		
		try {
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
			// For example, days with 8 credits over 2 ratings and 7 over 3 give 15 / 5 = 3.0. Zero
			// ratings leave 0.0 instead of dividing by zero.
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

	/**
	 * Sums pick_up_number over the group's report_staff rows for one staff member dated between
	 * the bounds, first with Date and then, on failure, with Timestamp bounds. The result is 0
	 * when no rows match.
	 */
	@Override
	public final int countOf(int groupId,String userName, long startTime, long endTime) {
		DbOperator sql = new DbOperator(connection);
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

	/**
	 * Sums online_time over the group's report_staff rows for one staff member dated between the
	 * bounds, with the same Date-then-Timestamp retry as countOf.
	 */
	@Override
	public final long totalOf(int groupId,String userName, long startTime, long endTime) {
		DbOperator sql = new DbOperator(connection);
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

	/**
	 * Averages pickup time per picked-up chat for one staff member over report_staff rows dated
	 * between the bounds: the summed pick_up_time divided by the summed pick_up_number. The same
	 * Date-then-Timestamp retry applies. The result is 0 when there were no pickups or both
	 * attempts failed.
	 */
	@Override
	public final long sumOf(int groupId,String userName, long startTime, long endTime) {
		DbOperator sql = new DbOperator(connection);
		ResultSet rs;
		long time = 0L;
		int counter = 0;
		
		java.sql.Date sqlStartTime = new java.sql.Date(startTime);
		java.sql.Date sqlEndTime = new java.sql.Date(endTime);
		Timestamp st = new Timestamp(startTime);
		Timestamp et = new Timestamp(endTime);
		
		try {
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
		
		// Integer division drops the remainder: 900 over 4 pickups gives 225, and 7 over 2 gives
		// 3.
		if (counter != 0)
			return time / counter;

		return 0L;
	}

	/**
	 * Sums rating_times over the group's report_staff rows for one staff member dated between the
	 * bounds, with the same Date-then-Timestamp retry; the result is 0 when nothing matches.
	 */
	@Override
	public final int countBy(int groupId,String userName, long startTime, long endTime) {
		DbOperator sql = new DbOperator(connection);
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
	
	/**
	 * Returns the plain text column of one transcript. The result is "" when the id is unknown or
	 * the query fails, and null when the column itself is null; with several rows, the last one
	 * wins.
	 */
	@Override
	public final String findByKey(String id){
		DbOperator sql = new DbOperator(connection);
		ResultSet rs;
		String data = "";
		
		try {
			String str = "SELECT plain FROM transcript WHERE id=?";
			sql.prepare(str);
			sql.setString(1, id);
			rs = sql.executeQuery();
			while (rs.next())
				data = rs.getString("plain");
		} catch (Exception e) {
			logger.error("get plain error: "+e);
		} finally{
			sql.close();
		}
		
		return data;
	}
	
	/**
	 * Loads one transcript by id into a TranscriptRecord, or returns null when no row matches or
	 * the query fails. Unlike the search methods, it takes the group id from the row and attaches
	 * no search condition.
	 */
	@Override
	public final Transcript getTranscript(String key){
		DbOperator sql = new DbOperator(connection);
		ResultSet rs;
	  try {
			StringBuffer sb = new StringBuffer();
			sb.append("select * from transcript where id = ?");
			sql.prepare(sb.toString());
			sql.setString(1, key);

			rs = sql.executeQuery();
			// Only the first row is read; the statement matches on id alone.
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

			Transcript bean = new TranscriptRecord();
			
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
	
	/**
	 * Saves a group's button code settings, inserting a code_setting row when the group has none
	 * and updating it otherwise. Getter names differ from the columns: getBatteryMode goes to
	 * button_assign_type, getPollDelay to pre_dept_id, getPopupInfo to pre_staff_id,
	 * getChatWindowSize to chat_window_skin, getIconPosition to invitation_popup_type,
	 * getIconStyle to invitation_skin and getIconDisplayIndex to invitation_dept_id. It returns
	 * false only when a statement throws.
	 */
	@Override
	public final boolean onRecord(int groupId,ButtonConfig code){
		DbOperator sql = new DbOperator(connection);
		boolean result = true;
		ResultSet rs;
		
		try {
			String str = "SELECT count(group_id) AS n FROM code_setting WHERE group_id=?";
			sql.prepare(str);
			sql.setInt(1, groupId);
			rs = sql.executeQuery();

			int n = 0;
			// Any row with a positive count switches to the update path; the count query yields
			// one row.
			while (rs.next()) {
				int num=rs.getInt("n");
				if (num > 0) n = 1;
			}

			if (n == 0) {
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
				
				// The update counts are not checked, so the result stays true even when a
				// statement changes no row.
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
				
				// groupId moves to the end in the update, for the WHERE clause, while the insert
				// binds it first.
				sql.setInt(14, groupId);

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
	
	/**
	 * Reads a group's button settings into a new ButtonConfig, using onRecord's column mapping in
	 * reverse. With no row, or on error, the bean keeps whatever its constructor set; with several
	 * rows, the last one read wins.
	 */
	@Override
	public final ButtonConfig getRecord(int groupId) {
		ButtonConfig bean = new ButtonConfig();
		DbOperator sql = new DbOperator(connection);
		ResultSet rs;
		
		try {
			String str = "SELECT button_type,online_display,offline_display,button_assign_type,pre_dept_id,pre_staff_id,chat_window_skin,chat_window_width,chat_window_height,enable_invitation,invitation_popup_type,invitation_skin,invitation_dept_id FROM code_setting WHERE group_id=?";
			sql.prepare(str);
			sql.setInt(1, groupId);
			rs = sql.executeQuery();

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
				// The pairing follows onRecord: invitation_skin comes back into iconStyle and
				// invitation_popup_type into iconPosition.
				int iconStyle = rs.getInt("invitation_skin");
				int iconPosition = rs.getInt("invitation_popup_type");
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
				bean.setIconStyle(iconStyle);
				bean.setIconPosition(iconPosition);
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



	/**
	 * add offline message.
	 */
	@Override
	public final boolean onSession(OfflineMessage offlineMessage) {

		// Stores the message under the caller's id with an empty reply and the status taken from
		// the message. It returns true when the row was inserted and false otherwise.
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
			// The reply starts empty; onSessionEnd later writes the actual reply together with the
			// operator and time.
			dbOperator.setString(11, "");

			result = dbOperator.executeUpdate();
			if (result > 0)
				return true;
			return false;
		} catch (Exception e) {
			logger.error("add offline messasge error: " + e);
			return false;
		} finally {
			dbOperator.close();
		}
	}

	/**
	 * Counts a department's offline messages whose status is 0. The result is 0 on error as well
	 * as when none match.
	 */
	@Override
	public final int countItems(int deptId) {

		DbOperator dbOperator = new DbOperator(this.connection);
		int result = 0;
		try {
			String queryPendSql = "SELECT count(id) FROM offline_message WHERE status=? AND dept_id=?";

			dbOperator.prepare(queryPendSql);

			dbOperator.setInt(1, 0);
			dbOperator.setInt(2, deptId);

			ResultSet rs = dbOperator.executeQuery();
			while (rs.next()) {
				// The count is unaliased, so it is read by position 1 rather than by name.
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

	/**
	 * Returns a department's offline messages other than those with status 3, ordered by status
	 * ascending, in a CopyOnWriteArrayList. Unlike most list readers here, it returns null on
	 * error rather than an empty list.
	 */
	@Override
	public final CopyOnWriteArrayList listItems(int deptId) {

		CopyOnWriteArrayList<OfflineMessage> result = new CopyOnWriteArrayList<OfflineMessage>();
		DbOperator dbOperator = new DbOperator(this.connection);
		try {
			String queryPendSql = "SELECT * FROM "
					+ " offline_message WHERE status!=? AND dept_id=? ORDER BY status";

			dbOperator.prepare(queryPendSql);

			dbOperator.setInt(1, 3);
			dbOperator.setInt(2, deptId);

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
				// The department comes from the argument, which the WHERE clause already requires
				// dept_id to equal.
				message.setDeptId(deptId);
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

	/**
	 * Records how an offline message was handled: operate time, operator, reply and new status,
	 * matched by message id. It returns true when a row changed.
	 */
	@Override
	public final boolean onSessionEnd(OfflineMessage offlineMessage) {

		int result = 0;
		DbOperator dbOperator = new DbOperator(this.connection);

		try {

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

	/**
	 * Returns the name of a group whose status is 1. The result is null when no such group exists
	 * or the query fails, and the last row wins if several match.
	 */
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

	/**
	 * Returns a group's id by name. isForced drops the status = 1 condition, so inactive groups
	 * are found too. The result is -1 when no group matches or the query fails; with several
	 * matches, the last row wins.
	 */
	public final int getGroupId(String groupName, boolean isForced) {

		DbOperator dop = new DbOperator(this.connection);
		int result = -1;
		try {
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
	 * Returns the status column of group i. The result is -1 when the group is absent or the query
	 * fails, so callers cannot tell those two cases apart.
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
	 * Builds a Group message from a group's settings; onMessage parses the same element names
	 * back. When the version status is 3, it first makes sure a group_license row exists,
	 * inserting one of two fixed flag sets based on the group's remaining time, and then joins
	 * group_setting, livehelp_group and group_license. When no settings row exists, the defaults
	 * declared below stand, with licence flags taken from the version info. Advertisements are
	 * read on the same operator before it is closed. The result is null on error.
	 */
	public final Message getGroupSettings(int groupId) {
			
		Message msg = new Message("Group");
		// Group settings.
		DbOperator db = new DbOperator(this.connection);
		try {
			String groupSql = "SELECT * FROM group_setting WHERE group_id=?";
			
			// In status 3 the licence count, the licence insert and the main query run in turn on
			// the same operator.
			if(AppConfig.getPathConfig().getVersionInfo().getStatus()==3){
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
							db1.prepare("SELECT seat,livehelp_group.end_time FROM group_setting,livehelp_group WHERE group_setting.group_id = ? AND group_setting.group_id = livehelp_group.id");
					        db1.setInt(1, groupId_);
					        ResultSet rs = db1.executeQuery();
							while (rs.next()) {
								seat = rs.getInt("seat");
								// endTime becomes the time left: the group's end_time minus now,
								// negative once the group's end has passed.
								endTime = rs.getLong("livehelp_group.end_time")-System.currentTimeMillis();
							}
						} catch (Exception e) {
							// A failed lookup counts as no time left and selects the all-zero
							// value list below.
							endTime = 0;
						}
						
						String sql = null;
						// A remaining time above this bound selects the first value list (seat 1,
						// audio/video 0, every other flag 1); otherwise every value is 0.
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

				// This is an implicit join of all three tables, so a group missing from any of
				// them returns no row and every default below stands.
				groupSql = "SELECT group_setting.*, livehelp_group.*, group_license.* FROM" +
						" group_setting, livehelp_group, group_license " +
						"WHERE group_setting.group_id=? AND livehelp_group.id= group_setting.group_id AND livehelp_group.id= group_license.group_id";
			}
			db.prepare(groupSql);
			db.setInt(1, groupId);
			
			ResultSet rs = db.executeQuery();
			// These defaults are what the message carries when the query returns no row.
			boolean guest = true, video = false, audio = false, proactiveChat = true, rank = true, adDisplay = true;
			int maxConn = 10000, maxSeat = 1, maxMsgLen = 512, expTimeout = 15, recordsPerPage = 25, defaultOperatorSkin = 1;
			String integrateDB = "None", authUrl = "", authUrlCharset="UTF-8",siteKey = "XXXX-XXXX-XXXX-XXXX", 
			adminEmail = "", logEmail = "", liveStatusFile = "", liveStatusCharset = "",flashcomURI = "rtmp:/123livehelp",
			msnMonitor = "",forgetPasswordUrl="",userMail="",domain="",userName="", skypeAccount ="";		
			long endTime = 0, startTime = 0;
			int timeZone = AppConfig.timeZoneOffset;
			// The licence flags start from the version info and are replaced by group_license
			// columns only in status 3.
			boolean forgetPassword = false, clientVideoInvitation = false,audioVideo = AppConfig.getPathConfig().getVersionInfo().isAvEnabled(),
			proactiveInvite=AppConfig.getPathConfig().getVersionInfo().isProactiveInvitation(),
			report = AppConfig.getPathConfig().getVersionInfo().isReportEnabled(),
			remoteAdmin = AppConfig.getPathConfig().getVersionInfo().isRemoteAdministration(),
			encrypt = AppConfig.getPathConfig().getVersionInfo().isEncryptEnabled(),
			ad = AppConfig.getPathConfig().getVersionInfo().isAdEnabled(),
			skype = AppConfig.getPathConfig().getVersionInfo().isSkypeEnabled(),
			integrateDb = AppConfig.getPathConfig().getVersionInfo().isDatabaseIntegrated(),
			demohost = true;
			boolean fileTransfer = AppConfig.getPathConfig().getVersionInfo().isFileTransferEnabled();
			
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
				// Null or empty URLs become "", so later checks and attributes see an empty
				// string.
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

				// Licence, time-zone and host fields are read only in status 3, where the query
				// has the joined columns; otherwise maxSeat is set to 0.
				if(AppConfig.getPathConfig().getVersionInfo().getStatus()==3){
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
					
					// A demo host with no configured file URLs gets upload and download pages
					// under the built-in test host.
					if(demohost)
					{
						if(fileUploadUrl == null || fileUploadUrl.length() == 0)
							fileUploadUrl = SKYPE_TEST_HOST + "uploadFile.php";
						if(fileDownloadUrl == null || fileDownloadUrl.length() == 0)
							fileDownloadUrl = SKYPE_TEST_HOST+"downloadFile.php";
					}	
				}else{
					maxSeat = 0;
				}
				// These columns are read in both modes, after the status-3 block.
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
			livestatusFile.putAttribute("char-set", liveStatusCharset);

			Message encryptMessage = new Message("encrypt-message");
			encryptMessage.putAttribute("enable", encrypt_message ? "On" : "Off");

			Message recordPerPage = new Message("record-per-page");
			recordPerPage.setValue(recordsPerPage+"");

			Message modules = new Message("Modules");

			Message flashcom_audio_video = new Message("flashcom-audio-video");
			flashcom_audio_video.putAttribute("targetURI", flashcomURI);
			// A medium is reported On only when both the group setting and the audio/video licence
			// allow it; for example, enable_video true with the licence off gives video Off.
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
			
			// These two stay null outside status 3 and are created and added only in that mode.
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
			file_transfer.putAttribute("eb", String.valueOf(fileEnabled? 1: 0));
			file_transfer.putAttribute("e", (fileTransfer ? "1" : "0"));
			
			// LimitedText here holds the rating notice: the flag is whether it is enabled, the
			// text is the e-mail list and maxLength is the score. The Rate node below reads them
			// back as e, email and score.
			LimitedText rateSettings = new LimitedText(rateNotifyEnabled, rateNotifyEmails, rateNotifyScore);
			
			if(AppConfig.getPathConfig().getVersionInfo().getStatus()==3){
				max_seat = new Message("max-seat");
				max_seat.setValue(maxSeat+"");
				time_zone = new Message("time-zone");
				time_zone.setValue(timeZone+"");	
			}
			
			dc.putAttribute("enable", proactiveChat ? "On" : "Off");

			Message msnMonitorNode = new Message("msn-monitor");
			// Each comma-separated entry becomes a monitor child. An empty string still yields one
			// empty child, since split returns [""].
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
			
			// max_seat and time_zone are non-null only in this mode, so adding them depends on the
			// same status check that created them.
			if(AppConfig.getPathConfig().getVersionInfo().getStatus()==3){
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
			
			// This uses the still-open operator, so it must run before the finally block closes
			// it. A clone of the result is what gets added.
			Message advertisement = getAdvertisements(groupId,db);
			// The display flag is written as "1" or "0", the form onMessage compares against.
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
			rateNode.putAttribute("e", rate.getFlag() ? "1" : "0");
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
	
	/**
	 * Reads a group's status 1 advertisements, the status onAccountEvent inserts with, into an
	 * advertisement message with one BroadcastItem XML child each. Columns are read by position (1
	 * id, 3 seqNo, 4 message, 5 displayTime, 6 url, 7 targetType), so changing the table's column
	 * order changes what is read. The caller owns and closes db, and SQL errors propagate to it.
	 */
	private static Message getAdvertisements(int groupId, DbOperator db) throws SQLException {
		Message msg = new Message("advertisement");
		String sql = "SELECT * FROM advertisement WHERE group_id = ? AND status = ?";
		db.prepare(sql);
		db.setInt(1, groupId);
		db.setInt(2, 1);
		ResultSet rs = db.executeQuery();
		while (rs.next()) {
			int id = rs.getInt(1);
			int seqNo = rs.getInt(3);
			String name = null;
			String message = rs.getString(4);
			int displayTime = rs.getInt(5);
			String destination = null;
			String url = rs.getString(6);
			int targetType = rs.getInt(7);
			BroadcastItem item = new BroadcastItem(id, displayTime, message, targetType, url, seqNo);
			msg.addChild(item.toXml());
		}
		return msg;
	}

  /**
   * Parses a Group message, in the shape getGroupSettings produces, and writes it into the group's
   * group_setting row. Optional parts fall back to defaults: log-email and the char-set attribute,
   * enable-client-video-invitation, file-transfer and Rate. In status 3 the time zone is stored
   * too, so the SQL and the bind list each have a status-3 form with timezone after enable_video,
   * and the two must stay in step. Any exception while reading or writing is logged and gives
   * false.
   */
  @Override
  public final boolean onMessage(final int group, final Message setting) {
    boolean result = false;
    DbOperator dbo = new DbOperator(connection);

    try {
      String admin_email = setting.getChild("admin-email").getValue();
      String log_email = "";

      if (setting.getChild("admin-email").getAttribute("log-email") != null) {
        log_email = setting.getChild("admin-email").getAttribute("log-email").getValue();
      }

      // On/Off values are compared ignoring case, so "ON" and "on" both count as on.
      boolean enable_guest_login = setting.getChild("enable-guest-login").getValue().equalsIgnoreCase("on");
      String integrated_other_database = setting.getChild("integrated-other-database").getValue();
      String auth_url = setting.getChild("auth-url").getValue();
      // Numeric fields are parsed with Integer.parseInt; a non-numeric value throws and the whole
      // update is skipped.
      int kick_ban_timeout = Integer.parseInt(setting.getChild("kick-ban-timeout").getValue());
      String livestatus_file = setting.getChild("live-status-file").getValue();
      String livestatus_charset = "utf-8";

      if (setting.getChild("live-status-file").getAttribute("char-set") != null) {
        livestatus_charset = setting.getChild("live-status-file").getAttribute("char-set").getValue();
      }

      boolean enable_encrypt = setting.getChild("encrypt-message").getAttribute("enable").getValue().equalsIgnoreCase(
          "On");
      int record_per_page = Integer.parseInt(setting.getChild("record-per-page").getValue());
      boolean rank_enable = setting.getChild("rank").getAttribute("enable").getValue().equalsIgnoreCase("On");
      boolean proactive_chat_enable = setting.getChild("dc").getAttribute("enable").getValue().equalsIgnoreCase("On");

      Message msnMsg = setting.getChild("msn-monitor");
      List temp = msnMsg.getChildren();
      StringBuffer msn = new StringBuffer();
      String msnValue = null;

      // Join the monitored accounts into a comma-separated list
      for (int i = 0; i < temp.size(); i++) {
        Message m = (Message) temp.get(i);
        msnValue = m.getValue();

        // For example, three monitors a, b and c give "a,b,c", one gives "a", and none gives an
        // empty string.
        if (temp.size() > 1) {
          if (i != (temp.size() - 1)) {
            msn.append(msnValue).append(",");
          } else {
            msn.append(msnValue);
          }
        } else {
          msn.append(msnValue);
        }
      }

      int timezone = 0;
      Message module = setting.getChild("Modules");
      Message flashcom = module.getChild("flashcom-audio-video");
      boolean enable_audio = flashcom.getAttribute("audio").getValue().equalsIgnoreCase("On");
      boolean enable_video = flashcom.getAttribute("video").getValue().equalsIgnoreCase("On");
      String flashcom_uri = flashcom.getAttribute("targetURI").getValue();
      int max_message_length = Integer.parseInt(setting.getChild("max-message-length").getValue());
      String skype_account = setting.getChild("skype-account").getValue();

      Object obj = null;
      Message ad = setting.getChild("advertisement");
      // The display flag is compared exactly against "1", matching what getGroupSettings writes.
      boolean display = ad.getAttribute("display").getValue().equals("1");

      String forget_password_url = setting.getChild("forget-password-url").getValue();
      boolean default_guest_login = setting.getChild("default-guest-login").getValue().equalsIgnoreCase("On");

      boolean enable_client_video_invitation = false;

      if (setting.getChild("enable-client-video-invitation") != null) {
        enable_client_video_invitation = setting.getChild("enable-client-video-invitation").getValue()
          .equalsIgnoreCase("On");
      }

      Message message_file_transfer_remove = setting.getChild("file-transfer");

      Message message_rate = null;
      FileTransferSettings file_transfer_settings = null;

      // Without a file-transfer child, the no-argument FileTransferSettings supplies the file
      // values that are stored.
      if (message_file_transfer_remove != null) {
        file_transfer_settings = new FileTransferSettings(
            message_file_transfer_remove.getAttribute("eb").getValue().equals("1"),
            message_file_transfer_remove.getAttribute("ul").getValue(),
            message_file_transfer_remove.getAttribute("dl").getValue(),
            Integer.parseInt(message_file_transfer_remove.getAttribute("max").getValue()),
            message_file_transfer_remove.getAttribute("pm").getValue(),
            message_file_transfer_remove.getAttribute("ext").getValue());
      } else {
        file_transfer_settings = new FileTransferSettings();
      }

      LimitedText limited_text = null;

      message_rate = null;

      // The e, email and score attributes fill LimitedText's flag, text and maxLength, in the
      // order getGroupSettings wrote them.
      if (setting.getChild("Rate") != null) {
        limited_text = new LimitedText(setting.getChild("Rate").getAttribute("e").getValue().equals("1"),
            setting.getChild("Rate").getAttribute("email").getValue(),
            Integer.parseInt(setting.getChild("Rate").getAttribute("score").getValue()));
      } else {
        limited_text = new LimitedText();
      }

      String sql = null;

      // Only in mode 3 the group's time zone is stored as well
      if (AppConfig.getPathConfig().getVersionInfo().getStatus() == 3) {
        // The time zone is read only in status 3; in other modes it stays 0 and is not bound.
        timezone = Integer.parseInt(setting.getChild("time-zone").getValue());
        sql = "UPDATE group_setting SET admin_email=?,enable_guest_login=?,integrated_other_database=?,auth_url=?,"
            + "kick_ban_timeout=?,live_status_file=?,enable_encrypt_message=?,record_per_page=?,"
            + "enable_rank=?,enable_proactive_chat=?,msn_monitor=?,flashcom_audio_video_uri=?,enable_audio=?,enable_video=?,timezone=?,ad_display=?,forget_password_url=?,"
            + "default_guest_login=?,max_message_length=?,skype_account=?,file_maxsize=?,file_download_url=?,file_upload_url=?,file_extensions=?,file_permission=?,file_enabled=?,"
            + "client_video_invitation=?,rate_notify_enabled=?,rate_notify_score=?,rate_notify_emails=?,livestatus_charset=?,log_email=? WHERE group_id=?";
      } else {
        sql = "UPDATE group_setting SET admin_email=?,enable_guest_login=?,integrated_other_database=?,auth_url=?,"
            + "kick_ban_timeout=?,live_status_file=?,enable_encrypt_message=?,record_per_page=?,enable_rank=?,"
            + "enable_proactive_chat=?,msn_monitor=?,flashcom_audio_video_uri=?,enable_audio=?,enable_video=?,"
            + "ad_display=?,forget_password_url=?,default_guest_login=?,max_message_length=? ,"
            + "skype_account=?,file_maxsize=?,file_download_url=?,file_upload_url=?,file_extensions=?,file_permission=?,file_enabled=? ,"
            + "client_video_invitation=?,rate_notify_enabled=?,rate_notify_score=?,rate_notify_emails=?,livestatus_charset=?,log_email=? WHERE group_id=?";
      }

      dbo.prepare(sql);

      // x advances once per bound value, so the bind order must equal the SET column order of
      // whichever SQL form was chosen, with the group id last for the WHERE clause.
      int x = 1;
      dbo.setString(x++, admin_email);
      dbo.setBoolean(x++, enable_guest_login);
      dbo.setString(x++, integrated_other_database);
      dbo.setString(x++, auth_url);
      dbo.setInt(x++, kick_ban_timeout);
      dbo.setString(x++, livestatus_file);
      dbo.setBoolean(x++, enable_encrypt);
      dbo.setInt(x++, record_per_page);
      dbo.setBoolean(x++, rank_enable);
      dbo.setBoolean(x++, proactive_chat_enable);
      dbo.setString(x++, msn.toString());
      dbo.setString(x++, flashcom_uri);
      dbo.setBoolean(x++, enable_audio);
      dbo.setBoolean(x++, enable_video);

      if (AppConfig.getPathConfig().getVersionInfo().getStatus() == 3) {
        dbo.setInt(x++, timezone);
        dbo.setBoolean(x++, display);
        dbo.setString(x++, forget_password_url);
        dbo.setBoolean(x++, default_guest_login);
        dbo.setInt(x++, max_message_length);
        dbo.setString(x++, skype_account);
        dbo.setInt(x++, file_transfer_settings.getMaxFileSize());
        dbo.setString(x++, file_transfer_settings.getDownloadPath());
        dbo.setString(x++, file_transfer_settings.getUploadPath());
        dbo.setString(x++, file_transfer_settings.getAllowedExtensions());
        // Permissions are stored as an int; a non-numeric pm value throws and the update is
        // skipped.
        dbo.setInt(x++, Integer.parseInt(file_transfer_settings.getPermissions()));
        dbo.setBoolean(x++, file_transfer_settings.getFlag());
        dbo.setBoolean(x++, enable_client_video_invitation);
        dbo.setBoolean(x++, limited_text.getFlag());
        dbo.setInt(x++, limited_text.getMaxLength());
        dbo.setString(x++, limited_text.getText());
        dbo.setString(x++, livestatus_charset);
        dbo.setString(x++, log_email);
        dbo.setInt(x++, group);
      } else {
        dbo.setBoolean(x++, display);
        dbo.setString(x++, forget_password_url);
        dbo.setBoolean(x++, default_guest_login);
        dbo.setInt(x++, max_message_length);
        dbo.setString(x++, skype_account);
        dbo.setInt(x++, file_transfer_settings.getMaxFileSize());
        dbo.setString(x++, file_transfer_settings.getDownloadPath());
        dbo.setString(x++, file_transfer_settings.getUploadPath());
        dbo.setString(x++, file_transfer_settings.getAllowedExtensions());
        dbo.setInt(x++, Integer.parseInt(file_transfer_settings.getPermissions()));
        dbo.setBoolean(x++, file_transfer_settings.getFlag());
        dbo.setBoolean(x++, enable_client_video_invitation);
        dbo.setBoolean(x++, limited_text.getFlag());
        dbo.setInt(x++, limited_text.getMaxLength());
        dbo.setString(x++, limited_text.getText());
        dbo.setString(x++, livestatus_charset);
        dbo.setString(x++, log_email);
        dbo.setInt(x++, group);
      }

      // The result is true only when the group's settings row exists and was changed.
      result = dbo.executeUpdate() > 0;
    } catch (Exception e) {
      logger.error("Update Group Setting Error: " + e);
    } finally {
      dbo.close();
    }

    return result;
  }

  /**
   * Sets the status of the staff member with this name in the group and returns true when a row
   * changed.
   */
  @Override
  public final boolean onPositionEvent(final String name, final int group, final int status) {
    boolean flag = false;
    DbOperator dbo = new DbOperator(connection);

    try {
      dbo.prepare("UPDATE staff SET status=? WHERE group_id=? AND name=?");
      dbo.setInt(1, status);
      dbo.setInt(2, group);
      dbo.setString(3, name);
      flag = dbo.executeUpdate() > 0;
    } catch (Exception e) {
      logger.error("update operator status error: " + e);
    } finally {
      dbo.close();
    }

    return flag;
  }

  /**
   * Sets a group's status in livehelp_group. Only when a row changed is the new status also pushed
   * to the object returned by getGroup(), so the database and that state agree after success.
   */
  @Override
  public final boolean onPairCount(final int group, final int status) {
    boolean flag = false;
    DbOperator dbo = new DbOperator(connection);

    try {
      dbo.prepare("UPDATE livehelp_group SET status=? WHERE id=? ");
      dbo.setInt(1, status);
      dbo.setInt(2, group);
      flag = dbo.executeUpdate() > 0;

      if (flag) {
        this.getGroup().setState(status);
      }
    } catch (Exception e) {
      logger.error("update operator status error: " + e);
    } finally {
      dbo.close();
    }

    return flag;
  }

  /**
   * Update the broadcast message.
   *
   * @param id
   *          Group ID
   * @param b
   *          The broadcast item
   * @return The number of updated rows, or -1 on error.
   */
  @Override
  public final int onAccountEventB(final int id, final BroadcastItem b) {
    int count = 0;
    DbOperator dbo = new DbOperator(connection);

    try {

      // The row is matched by the item's own id and the group id together, so an item belonging to
      // another group is left unchanged and 0 is returned.
      dbo.prepare("UPDATE advertisement SET duration=?,message=?,type=?,link=?,sequence=? WHERE id=? AND group_id=?");
      dbo.setInt(1, b.getDuration());
      dbo.setString(2, b.getMsg());
      dbo.setInt(3, b.getType());
      dbo.setString(4, b.getLink());
      dbo.setInt(5, b.getSeq());
      dbo.setInt(6, b.getId());
      dbo.setInt(7, id);
      count = dbo.executeUpdate();
    } catch (Exception e) {
      logger.error("Add AD Error: " + e);
      count = -1;
    } finally {
      dbo.close();
    }

    return count;
  }

  /**
   * Add the broadcast message.
   *
   * @param id
   *          Group ID
   * @param b
   *          The broadcast item
   * @return The id of inserted broadcast.
   */
  @Override
  public final int onAccountEvent(final int id, final BroadcastItem b) {
    // Starts at -1 so a failed insert or an empty table reports -1.
    int ad_id = -1;
    DbOperator dbo = new DbOperator(connection);

    try {
      dbo
          .prepare("INSERT INTO advertisement (group_id,duration,message,type,link,sequence,status)VALUES(?,?,?,?,?,?,?)");
      dbo.setInt(1, id);
      dbo.setInt(2, b.getDuration());
      dbo.setString(3, b.getMsg());
      dbo.setInt(4, b.getType());
      dbo.setString(5, b.getLink());
      dbo.setInt(6, b.getSeq());
      // New advertisements are inserted with status 1, the only status getAdvertisements lists.
      dbo.setInt(7, 1);
      dbo.executeUpdate();

      // The id returned is the largest in the whole advertisement table at the time of the read,
      // with no filter on group.
      dbo.prepare("SELECT id FROM advertisement ORDER BY ID DESC");

      ResultSet rs = dbo.executeQuery();

      if (rs.next()) {
        ad_id = rs.getInt("id");
      }
    } catch (Exception e) {
      logger.error("Add AD Error: " + e);
      ad_id = -1;
    } finally {
      dbo.close();
    }

    return ad_id;
  }

  /**
   * Sets the status of one advertisement within a group; only status 1 entries are listed by
   * getAdvertisements. It returns true when a row changed.
   */
  @Override
  public final boolean onTripleEvent(final int group, final int id, final int status) {
    boolean result = false;
    DbOperator dbo = new DbOperator(connection);

    try {
      dbo.prepare("UPDATE advertisement SET status=? WHERE id=? AND group_id=?");
      dbo.setInt(1, status);
      dbo.setInt(2, id);
      dbo.setInt(3, group);
      result = dbo.executeUpdate() > 0;
    } catch (Exception e) {
      logger.error("update AD status error: " + e);
    } finally {
      dbo.close();
    }

    return result;
  }

  /**
   * Returns the most frequent visitor countries of a group from visitor_access_log2, at most 10,
   * most frequent first, as SessionBase items. The bindings treat bit 0 of the BitSet from
   * SqlRangeBuilder as a start placeholder and bit 1 as an end placeholder. Errors leave the list
   * empty or partly filled.
   */
  @Override
  public final ArrayList listBetween(final int group_id, final long start, final long end) {
    DbOperator dbo = new DbOperator(connection);
    ArrayList dataList = new ArrayList();

    try {
      BitSet bits = new BitSet();

      dbo
          .prepare("Select country,Count(*) as n From visitor_access_log2 WHERE group_id=? "
              + SqlRangeBuilder.buildRangeCondition("login_time", start, end, bits)
              + " Group By country Having Count(*) > 0 order by n desc");

      dbo.setInt(1, group_id);

      if (bits.get(0)) {
        dbo.setLong(2, start);
      }

      if (bits.get(1)) {
        // The end bound takes position 3 when a start bound precedes it and 2 otherwise; for
        // example, an end bound alone binds at 2, and both bounds bind at 2 and 3.
        dbo.setLong(bits.get(0) ? 3 : 2, end);
      }

      ResultSet rs = dbo.executeQuery();
      int i = 0;

      // The counter stops reading after 10 rows; the query still returns every country.
      while (rs.next() && (i < 10)) {
        SessionBase item = new SessionBase();
        item.setName(rs.getString("country"));
        item.setCount(rs.getInt("n"));
        dataList.add(item);
        i++;
      }
    } catch (Exception e) {
      logger.error("get country report error: " + e);
    } finally {
      dbo.close();
    }

    return dataList;
  }

  /**
   * Returns the most frequent browser types of a group's transcripts by start_time, most frequent
   * first. The counter reaches 9 on every row read, including rows with an empty name, which are
   * skipped, so fewer than 9 items can come back.
   */
  @Override
  public final ArrayList listBetweenB(final int group_id, final long start, final long end) {
    DbOperator dbo = new DbOperator(connection);
    ArrayList dataList = new ArrayList();

    try {
      BitSet bits = new BitSet();

      dbo
          .prepare("Select browser_type,Count(*) as n From transcript WHERE group_id=? "
              + SqlRangeBuilder.buildRangeCondition("start_time", start, end, bits)
              + " Group By browser_type Having Count(*) > 0 order by n desc");

      dbo.setInt(1, group_id);

      if (bits.get(0)) {
        dbo.setLong(2, start);
      }

      if (bits.get(1)) {
        dbo.setLong(bits.get(0) ? 3 : 2, end);
      }

      ResultSet rs = dbo.executeQuery();
      int i = 0;

      while (rs.next() && (i < 9)) {
        ChatIoHandler item = new ChatIoHandler();
        String s = rs.getString("browser_type");

        // i counts the row before the empty check, so a skipped empty browser type still uses up
        // one of the 9 slots.
        i++;if (s.length() != 0) {
          item.setName(rs.getString("browser_type"));
          item.setCount(rs.getInt("n"));
          dataList.add(item);
        }
      }
    } catch (Exception e) {
      logger.error("get browser report error: " + e);
    } finally {
      dbo.close();
    }

    return dataList;
  }

  /**
   * Returns the most frequent operating systems in visitor_access_log2 for a group by login_time,
   * reading at most 9 rows. Empty names use up a slot but are not added.
   */
  @Override
  public final ArrayList listC(final int group_id, final long start, final long end) {
    DbOperator dbo = new DbOperator(connection);
    ArrayList dataList = new ArrayList();

    try {
      BitSet bits = new BitSet();

      dbo
          .prepare("Select os,Count(*) as n From visitor_access_log2 WHERE group_id=?  "
              + SqlRangeBuilder.buildRangeCondition("login_time", start, end, bits)
              + " Group By os Having Count(*) > 0 order by n desc");

      dbo.setInt(1, group_id);

      if (bits.get(0)) {
        dbo.setLong(2, start);
      }

      if (bits.get(1)) {
        dbo.setLong(bits.get(0) ? 3 : 2, end);
      }

      ResultSet rs = dbo.executeQuery();
      int i = 0;

      while (rs.next() && (i < 9)) {
        NamedCount item = new NamedCount();
        String s = rs.getString("os");

        i++;if (s.length() != 0) {
          item.setName(rs.getString("os"));
          item.setCount(rs.getInt("n"));
          dataList.add(item);
        }
      }
    } catch (Exception e) {
      logger.error("get os report error: " + e);
    } finally {
      dbo.close();
    }

    return dataList;
  }

  /**
   * Returns the most frequent display resolutions of a group's transcripts by start_time, reading
   * at most 11 rows. Empty values use up a slot but are not added.
   */
  @Override
  public final ArrayList listD(final int group_id, final long start, final long end) {
    DbOperator dbo = new DbOperator(connection);
    ArrayList dataList = new ArrayList();

    try {
      BitSet bits = new BitSet();

      dbo
          .prepare("Select display_resoultion,Count(*) as n From  transcript WHERE group_id=? "
              + SqlRangeBuilder.buildRangeCondition("start_time", start, end, bits)
              + " Group By display_resoultion Having Count(*) > 0 order by n desc");

      dbo.setInt(1, group_id);

      if (bits.get(0)) {
        dbo.setLong(2, start);
      }

      if (bits.get(1)) {
        dbo.setLong(bits.get(0) ? 3 : 2, end);
      }

      ResultSet rs = dbo.executeQuery();
      int i = 0;

      while (rs.next() && (i < 11)) {
        NamedCount item = new NamedCount();
        String s = rs.getString("display_resoultion");

        i++;if (s.length() != 0) {
          item.setName(rs.getString("display_resoultion"));
          item.setCount(rs.getInt("n"));
          dataList.add(item);
        }
      }
    } catch (Exception e) {
      logger.error("get resolution report error: " + e);
    } finally {
      dbo.close();
    }

    return dataList;
  }

  /**
   * Returns the most frequent referrer URLs in visitor_access_log2 for a group by login_time,
   * reading at most 11 rows. Empty values use up a slot but are not added.
   */
  @Override
  public final ArrayList listE(final int group_id, final long start, final long end) {
    DbOperator dbo = new DbOperator(connection);
    ArrayList dataList = new ArrayList();

    try {
      BitSet bits = new BitSet();

      dbo
          .prepare("Select ref_url,Count(*) as n From visitor_access_log2 WHERE group_id=? "
              + SqlRangeBuilder.buildRangeCondition("login_time", start, end, bits)
              + " Group By ref_url Having Count(*) > 0 order by n desc");

      dbo.setInt(1, group_id);

      if (bits.get(0)) {
        dbo.setLong(2, start);
      }

      if (bits.get(1)) {
        dbo.setLong(bits.get(0) ? 3 : 2, end);
      }

      ResultSet rs = dbo.executeQuery();
      int i = 0;

      while (rs.next() && (i < 11)) {
        NamedCount item = new NamedCount();
        String s = rs.getString("ref_url");

        i++;if (s.length() != 0) {
          item.setName(rs.getString("ref_url"));
          item.setCount(rs.getInt("n"));
          dataList.add(item);
        }
      }
    } catch (Exception e) {
      logger.error("get ref url report error: " + e);
    } finally {
      dbo.close();
    }

    return dataList;
  }

  /**
   * Returns the most frequent search keywords in visitor_access_log2 for a group by login_time,
   * reading at most 11 rows. Empty values use up a slot but are not added.
   */
  @Override
  public final ArrayList listF(final int group_id, final long start, final long end) {
    DbOperator dbo = new DbOperator(connection);
    ArrayList dataList = new ArrayList();

    try {
      BitSet bits = new BitSet();

      dbo
          .prepare("Select keyword,Count(*) as n From visitor_access_log2 WHERE group_id=? "
              + SqlRangeBuilder.buildRangeCondition("login_time", start, end, bits)
              + " Group By keyword Having Count(*) > 0 order by n desc");

      dbo.setInt(1, group_id);

      if (bits.get(0)) {
        dbo.setLong(2, start);
      }

      if (bits.get(1)) {
        dbo.setLong(bits.get(0) ? 3 : 2, end);
      }

      ResultSet rs = dbo.executeQuery();
      int i = 0;

      while (rs.next() && (i < 11)) {
        NullHandler item = new NullHandler();
        String s = rs.getString("keyword");

        i++;if (s.length() != 0) {
          item.setName(rs.getString("keyword"));
          item.setCount(rs.getInt("n"));
          dataList.add(item);
        }
      }
    } catch (Exception e) {
      logger.error("get keyword report error: " + e);
    } finally {
      dbo.close();
    }

    return dataList;
  }

  /**
   * Returns the most frequent search engines in visitor_access_log2 for a group by login_time,
   * reading at most 11 rows. Empty values use up a slot but are not added.
   */
  @Override
  public final ArrayList listG(final int group_id, final long start, final long end) {
    DbOperator dbo = new DbOperator(connection);
    ArrayList dataList = new ArrayList();

    try {
      BitSet bits = new BitSet();

      dbo
          .prepare("Select search_engine,Count(*) as n From visitor_access_log2 WHERE group_id=? "
              + SqlRangeBuilder.buildRangeCondition("login_time", start, end, bits)
              + " Group By search_engine Having Count(*) > 0 order by n desc");

      dbo.setInt(1, group_id);

      if (bits.get(0)) {
        dbo.setLong(2, start);
      }

      if (bits.get(1)) {
        dbo.setLong(bits.get(0) ? 3 : 2, end);
      }

      ResultSet rs = dbo.executeQuery();
      int i = 0;

      while (rs.next() && (i < 11)) {
        CommandContext item = new CommandContext();
        String s = rs.getString("search_engine");

        i++;if (s.length() != 0) {
          item.setName(rs.getString("search_engine"));
          item.setCount(rs.getInt("n"));
          dataList.add(item);
        }
      }
    } catch (Exception e) {
      logger.error("get search_engine report error: " + e);
    } finally {
      dbo.close();
    }

    return dataList;
  }




  /**
   * Counts a group's tel_transcript rows for one from_username with initiative 0 whose start_time
   * lies between the bounds, both included. The result is 0 on error.
   */
  @Override
  public final int countC(int paramInt, String paramString, long paramLong1, long paramLong2)
  {
    DbOperator localDbOperator = new DbOperator(this.connection);
    int i = 0;
    try
    {
      String str = "SELECT count(id) as n FROM tel_transcript WHERE from_username = ? AND group_id=? AND initiative=0 AND start_time BETWEEN ? AND ? ";

      localDbOperator.prepare(str);
      localDbOperator.setString(1, paramString);
      localDbOperator.setInt(2, paramInt);
      localDbOperator.setLong(3, paramLong1);
      localDbOperator.setLong(4, paramLong2);

      ResultSet localResultSet = localDbOperator.executeQuery();
      while (localResultSet.next())
        i = localResultSet.getInt("n");
    }
    catch (Exception localException)
    {
      logger.error("Get Total Incoming Calls Error: " + localException);
    }
    finally
    {
      localDbOperator.close();
    }
    return i;
  }

  /**
   * Counts the same rows as countC but with initiative 1; the initiative flag is written by
   * onCallback. The result is 0 on error.
   */
  @Override
  public final int countD(int paramInt, String paramString, long paramLong1, long paramLong2)
  {
    DbOperator localDbOperator = new DbOperator(this.connection);
    int i = 0;
    try
    {
      String str = "SELECT count(id) as n FROM tel_transcript WHERE from_username = ? AND group_id=? AND initiative=1 AND start_time BETWEEN ? AND ? ";

      localDbOperator.prepare(str);
      localDbOperator.setString(1, paramString);
      localDbOperator.setInt(2, paramInt);
      localDbOperator.setLong(3, paramLong1);
      localDbOperator.setLong(4, paramLong2);

      ResultSet localResultSet = localDbOperator.executeQuery();
      while (localResultSet.next())
        i = localResultSet.getInt("n");
    }
    catch (Exception localException)
    {
      logger.error("Get Total Outcoming Calls Error: " + localException);
    }
    finally
    {
      localDbOperator.close();
    }
    return i;
  }

  /**
   * Returns a page count for the combined history search: live-help transcripts, counted only when
   * getSkypeUser is empty, plus distinct tel transcripts, in pages of 20 rounded up. For example,
   * 23 live-help and 18 tel matches give ceil(41 / 20) = 3. The condition is cast to
   * KeyWordsHolder before the try, so a condition of another type throws out of this method.
   */
  @Override
  public final int countMatching(TranscriptSearchCondition paramTranscriptSearchCondition)
  {
    int i = 0;
    TranscriptSearchCondition localTranscriptSearchCondition;
    if ((localTranscriptSearchCondition = (KeyWordsHolder)paramTranscriptSearchCondition).getSkypeUser().length() == 0)
      i = countTranscripts(localTranscriptSearchCondition);
    int j = 0;
    DbOperator localDbOperator = new DbOperator(this.connection);
    try
    {
      int k = 0;
      BitSet localBitSet = new BitSet();
      StringBuffer localStringBuffer = new StringBuffer();
      // endsWith("") is always true, so the second branch is never taken
      if (localTranscriptSearchCondition.getSearchKeyWords().endsWith(""))
      {
        localStringBuffer.append("SELECT ");
        localStringBuffer.append("count(distinct tel_transcript.transcript_id) as n");
        localStringBuffer.append(" FROM ");
        localStringBuffer.append("tel_transcript ");
        // An empty keyword uses a left join so transcripts without log lines still count; with a
        // keyword, an inner join keeps only transcripts that have a matching line. DISTINCT on
        // transcript_id stops several log lines from counting one transcript more than once.
        if (localTranscriptSearchCondition.getSearchKeyWords().equals(""))
          localStringBuffer.append(" left ");
        else
          localStringBuffer.append(" inner ");
        localStringBuffer.append(" join tel_transcript_log on tel_transcript_log.transcript_id = tel_transcript.transcript_id");
        localStringBuffer.append(" WHERE ");
        localStringBuffer.append("tel_transcript.group_id=?");
        localStringBuffer.append(" AND ");
        localStringBuffer.append("tel_transcript.start_time>?");
        localStringBuffer.append(" AND ");
        localStringBuffer.append("tel_transcript.start_time<?");
        // In this form the visitor-name filter applies to to_username and the staff-name filter to
        // from_username.
        if (!localTranscriptSearchCondition.getVisitorName().equals(""))
        {
          localBitSet.set(0, true);
          localStringBuffer.append(" AND ");
          localStringBuffer.append("(");
          localBitSet.set(1, true);
          localStringBuffer.append("LOWER(tel_transcript.to_username) like LOWER(?))");
        }
        if (!localTranscriptSearchCondition.getVisitorCountry().equals(""))
        {
          localBitSet.set(2, true);
          localStringBuffer.append(" AND ");
          localStringBuffer.append("LOWER(tel_transcript.country)=LOWER(?)");
        }
        if (!localTranscriptSearchCondition.getStaffName().equals(""))
        {
          localBitSet.set(3, true);
          localStringBuffer.append(" AND ");
          localStringBuffer.append("LOWER(tel_transcript.from_username)=LOWER(?)");
        }
        if (!localTranscriptSearchCondition.getSearchKeyWords().equals(""))
        {
          localBitSet.set(4, true);
          localStringBuffer.append(" AND ");
          localStringBuffer.append("LOWER(tel_transcript_log.message) like LOWER(?)");
        }
      }
      else
      {
        localStringBuffer.append("SELECT ");
        localStringBuffer.append("COUNT( DISTINCT tel_transcript_log.transcript_id ) AS n");
        localStringBuffer.append(" FROM ");
        localStringBuffer.append("tel_transcript_log, tel_transcript");
        localStringBuffer.append(" WHERE ");
        localStringBuffer.append("tel_transcript_log.transcript_id = tel_transcript.transcript_id");
        localStringBuffer.append(" AND ");
        localStringBuffer.append("tel_transcript.group_id=?");
        localStringBuffer.append(" AND ");
        localStringBuffer.append("tel_transcript.start_time>?");
        localStringBuffer.append(" AND ");
        localStringBuffer.append("tel_transcript.start_time<?");
        if (!localTranscriptSearchCondition.getVisitorName().equals(""))
        {
          localBitSet.set(0, true);
          localStringBuffer.append(" AND ");
          localStringBuffer.append("(");
          localBitSet.set(1, true);
          localStringBuffer.append("LOWER(tel_transcript.from_username) like LOWER(?))");
        }
        if (!localTranscriptSearchCondition.getVisitorCountry().equals(""))
        {
          localBitSet.set(2, true);
          localStringBuffer.append(" AND ");
          localStringBuffer.append("LOWER(tel_transcript.country)=LOWER(?)");
        }
        if (!localTranscriptSearchCondition.getStaffName().equals(""))
        {
          localBitSet.set(3, true);
          localStringBuffer.append(" AND ");
          localStringBuffer.append("LOWER(tel_transcript.to_username)=LOWER(?)");
        }
        if (!localTranscriptSearchCondition.getSearchKeyWords().equals(""))
        {
          localBitSet.set(4, true);
          localStringBuffer.append(" AND ");
          localStringBuffer.append("LOWER(tel_transcript_log.message) like LOWER(?)");
          localStringBuffer.append(" AND ");
          localStringBuffer.append("transcript_count <> 0");
        }
      }
      localDbOperator.prepare(localStringBuffer.toString());
      k++;
      // Placeholders 1 to 3 are fixed, and k tracks them so the optional ones can follow.
      localDbOperator.setInt(1, localTranscriptSearchCondition.getGroupId());
      k++;
      localDbOperator.setLong(2, localTranscriptSearchCondition.getBeginDate());
      k++;
      localDbOperator.setLong(3, localTranscriptSearchCondition.getEndDate());
      localBitSet.get(0);
      if (localBitSet.get(1))
      {
        k++;
        // The name filter is bound at 4 directly; the later ones use k, which this branch also
        // advances, so they continue from 4 or 5.
        localDbOperator.setString(4, "%" + localTranscriptSearchCondition.getVisitorNick() + "%");
      }
      if (localBitSet.get(2))
      {
        k++;
        localDbOperator.setString(k, localTranscriptSearchCondition.getVisitorCountry());
      }
      if (localBitSet.get(3))
      {
        k++;
        localDbOperator.setString(k, localTranscriptSearchCondition.getStaffName());
      }
      if (localBitSet.get(4))
      {
        k++;
        // Unlike the transcript filters, the keyword is bound as typed, without URL encoding,
        // because log messages are matched in their stored form.
        localDbOperator.setString(k, "%" + localTranscriptSearchCondition.getSearchKeyWords() + "%");
      }
      ResultSet localResultSet = localDbOperator.executeQuery();
      while (localResultSet.next())
        j = localResultSet.getInt("n");
    }
    catch (Exception localException)
    {
      logger.error("Get Search Total Page V52 count error: " + localException);
    }
    finally
    {
      localDbOperator.close();
    }
    // Example: no matches on either side gives ceil(0 / 20.0) = 0 pages, and 20 matches give
    // exactly 1.
    return (int)Math.ceil((j + i) / 20.0D);
  }

  /**
   * timeType picks both the lookback span and the table. 1 reads the daily table over the last
   * day, 2 the weekly table over 7 days, 3 the monthly table over 30 days, and any other value the
   * yearly table over 365 days. On failure the list is empty or partly filled.
   */
  @Override
  public ArrayList listByIds(int groupId, int deptId, int timeType)
  {
    DbOperator localDbOperator = new DbOperator(this.connection);
    ArrayList localArrayList = new ArrayList();

    // One lookback start serves all four tables; for example, timeType 2 with now =
    // 1,000,000,000,000 gives since = 999,395,200,000.
    long now = System.currentTimeMillis();
    long since;
    if (timeType == 1)
    {
      since = now - 86400000L;
    }
    else if (timeType == 2)
    {
      since = now - 604800000L;
    }
    else if (timeType == 3)
    {
      since = now - 2592000000L;
    }
    else
    {
      since = now - 31536000000L;
    }
    try
    {
      String str = null;
      // The table matches the lookback chosen above. BETWEEN includes both ends, and rows come in
      // id order, that is, insertion order.
      if (timeType == 1)
        str = "SELECT user_count,date_time FROM dept_traffic_daily WHERE group_id = ? AND dept_id = ? AND date_time BETWEEN ? AND ? ORDER BY id";
      else if (timeType == 2)
        str = "SELECT user_count,date_time FROM dept_traffic_weekly WHERE group_id = ? AND dept_id = ? AND date_time BETWEEN ? AND ? ORDER BY id";
      else if (timeType == 3)
        str = "SELECT user_count,date_time FROM dept_traffic_monthly WHERE group_id = ? AND dept_id = ? AND date_time BETWEEN ? AND ? ORDER BY id";
      else
        str = "SELECT user_count,date_time FROM dept_traffic_yearly WHERE group_id = ? AND dept_id = ? AND date_time BETWEEN ? AND ? ORDER BY id";

      localDbOperator.prepare(str);
      localDbOperator.setInt(1, groupId);
      localDbOperator.setInt(2, deptId);
      localDbOperator.setLong(3, since);
      localDbOperator.setLong(4, now);

      ResultSet localResultSet = localDbOperator.executeQuery();

      while (localResultSet.next())
      {
        LongValueHolder localLongValueHolder = new LongValueHolder();
        // deptId is already bound, so reusing it for user_count does not change the query. Rows
        // with a zero count are left out of the result.
        if ((deptId = localResultSet.getInt("user_count")) != 0)
        {
          localLongValueHolder.setValue(localResultSet.getLong("date_time"));
          localLongValueHolder.setCount(deptId);
          localArrayList.add(localLongValueHolder);
        }
      }
    }
    catch (Exception localException)
    {
      logger.error("get dept traffic report error: " + localException);
    }
    finally
    {
      localDbOperator.close();
    }
    return localArrayList;
  }

  /**
   * Inserts the header row of a tel transcript from a MessageBatch; any failure is only logged and
   * nothing is returned. onCallbackB later adds the log lines and the final count under the same
   * transcript_id.
   */
  @Override
  public final void onCallback(MessageBatch paramMessageBatch)
  {
    DbOperator localDbOperator = new DbOperator(this.connection);
    try
    {
      // The getters map onto the columns in order. getGroupId goes to group_id and getTranscriptId to
      // transcript_id, which is the key onCallbackB later uses. A null start or end time fails
      // on unboxing and is only logged.
      localDbOperator.prepare("insert into tel_transcript(group_id,transcript_id,from_username,to_username,country,city,timezone,start_time,end_time,type,initiative,wait_time) values(?,?,?,?,?,?,?,?,?,?,?,?)");

      localDbOperator.setLong(1, paramMessageBatch.getGroupId());
      localDbOperator.setString(2, paramMessageBatch.getTranscriptId());
      localDbOperator.setString(3, paramMessageBatch.getFromUser());
      localDbOperator.setString(4, paramMessageBatch.getToUser());
      localDbOperator.setString(5, paramMessageBatch.getCountry());
      localDbOperator.setString(6, paramMessageBatch.getCity());
      localDbOperator.setString(7, paramMessageBatch.getTimezone());
      localDbOperator.setLong(8, paramMessageBatch.getStartTime().longValue());
      localDbOperator.setLong(9, paramMessageBatch.getEndTime().longValue());
      localDbOperator.setInt(10, paramMessageBatch.getType());
      // countC and countD later select the rows stored with initiative 0 and 1.
      localDbOperator.setBoolean(11, paramMessageBatch.isInitiative());
      // searchMatching subtracts wait_time from start_time to get the time the call was requested.
      localDbOperator.setLong(12, paramMessageBatch.getWaitTime());

      localDbOperator.executeUpdate();
    }
    catch (Exception localException)
    {
      logger.error("Add Tel Transcript error: " + localException);
    }
    finally
    {
      localDbOperator.close();
    }
  }

  /**
   * Writes each TcRecord of the batch as a tel_transcript_log row under the batch's transcript id,
   * then updates the header with the end time and the number of rows written. Each record
   * re-prepares the same INSERT. A failing insert stops the loop, but the header update still
   * runs, with the count reached so far.
   */
  @Override
  public final void onCallbackB(MessageBatch paramMessageBatch)
  {
    DbOperator localDbOperator = new DbOperator(this.connection);

    int i = 0;

    try
    {
      Iterator localIterator = paramMessageBatch.iterator();
      while (localIterator.hasNext())
      {
        TcRecord record = (TcRecord)localIterator.next();
        String str = "insert into tel_transcript_log (transcript_id,start_time,username,message,is_operator) values(?,?,?,?,?)";

        localDbOperator.prepare(str);

        localDbOperator.setString(1, paramMessageBatch.getTranscriptId());
        localDbOperator.setLong(2, record.getStartTime());
        localDbOperator.setString(3, record.getUsername());
        localDbOperator.setString(4, record.getMessage());
        localDbOperator.setBoolean(5, record.isOp());
        localDbOperator.executeUpdate();
        // i counts only inserts that returned without throwing. It becomes transcript_count, which
        // the tel search reads back as the transcript number.
        i++;
      }
    }
    catch (Exception localException1)
    {
      logger.error("Insert into tel_transcript_log error: " + localException1);
    }
    try
    {
      // end_time is taken from getEndTime, the same getter onCallback writes into end_time.
      // transcript_id is getTranscriptId, the key the log rows above were written under.
      String str = "UPDATE tel_transcript SET end_time=?,transcript_count=? where transcript_id=?";

      localDbOperator.prepare(str);
      localDbOperator.setLong(1, paramMessageBatch.getEndTime().longValue());
      localDbOperator.setInt(2, i);

      localDbOperator.setString(3, paramMessageBatch.getTranscriptId());

      localDbOperator.executeUpdate();
    }
    catch (Exception localException2)
    {
      logger.error("Update Tel Transcript error: " + localException2);
    }
    finally
    {
      localDbOperator.close();
    }
  }

  /**
   * Records a department's current client count in dept_traffic_daily at the time paramLong. The
   * INSERT is tried first; if it throws for any reason, an UPDATE rewrites the count of the row
   * with the same group, department and time. Failures are reported through EventDispatcher as a
   * LogEvent at level 2 rather than straight to the logger.
   */
  @Override
  public final void onWorkerEvent(Room paramRoom, long paramLong)
  {
    DbOperator localDbOperator = new DbOperator(this.connection);
    try
    {
      String str = "INSERT INTO dept_traffic_daily (group_id,dept_id,user_count,date_time) VALUES(?,?,?,?)";

      localDbOperator.prepare(str);
      localDbOperator.setLong(1, paramRoom.getServer().getGroupId());
      localDbOperator.setLong(2, paramRoom.getRoomId());
      // The count is the length of the room's client array at the moment of the call.
      localDbOperator.setInt(3, paramRoom.getClients().length);
      localDbOperator.setLong(4, paramLong);
      try
      {
        localDbOperator.executeUpdate();
      }
      catch (Exception localException)
      {
        str = "update dept_traffic_daily set user_count=? where group_id=? and dept_id=? and date_time=?";

        localDbOperator.prepare(str);
        localDbOperator.setInt(1, paramRoom.getClients().length);
        localDbOperator.setLong(2, paramRoom.getServer().getGroupId());
        localDbOperator.setLong(3, paramRoom.getRoomId());
        localDbOperator.setLong(4, paramLong);
        localDbOperator.executeUpdate();
      }
    }
    catch (Exception localException1)
    {
      EventDispatcher.getInstance().dispatch(new LogEvent(new LoggerAdapter(logger), "add dept traffic daily error: " + localException1, 2));
    }
    finally
    {
      localDbOperator.close();
    }
  }

  /**
   * Rolls daily samples into dept_traffic_monthly. It sums user_count over the 7,200,000 ms before
   * paramLong (start included, paramLong excluded), divides by 24 and rounds up; for example, a
   * sum of 50 gives ceil(50 / 24) = 3. A result of 0 writes nothing. The insert falls back to an
   * update as in onWorkerEvent.
   */
  @Override
  public final void onWorkerEventB(Room paramRoom, long paramLong)
  {
    DbOperator localDbOperator = new DbOperator(this.connection);
    try
    {
      String str = "SELECT sum(user_count) FROM dept_traffic_daily WHERE group_id=? AND dept_id=? AND date_time>=? AND date_time<?";

      localDbOperator.prepare(str);
      localDbOperator.setLong(1, paramRoom.getServer().getGroupId());
      localDbOperator.setLong(2, paramRoom.getRoomId());
      localDbOperator.setLong(3, paramLong - 7200000L);
      localDbOperator.setLong(4, paramLong);

      ResultSet localResultSet = localDbOperator.executeQuery();
      int i = 0;
      // A SUM over no rows is SQL NULL, which getInt reads as 0, so an empty window writes
      // nothing.
      if (localResultSet.next())
        i = (int)Math.ceil(localResultSet.getInt(1) / 24.0D);
      if (i > 0)
      {
        String str1 = "INSERT INTO dept_traffic_monthly(group_id,dept_id,user_count,date_time) VALUES(?,?,?,?)";

        localDbOperator.prepare(str1);
        localDbOperator.setLong(1, paramRoom.getServer().getGroupId());
        localDbOperator.setLong(2, paramRoom.getRoomId());
        localDbOperator.setInt(3, i);
        localDbOperator.setLong(4, paramLong);
        try
        {
          localDbOperator.executeUpdate();
        }
        catch (Exception localException)
        {
          str1 = "update dept_traffic_monthly set user_count=? where group_id=? and dept_id=? and date_time=?";

          localDbOperator.prepare(str1);
          localDbOperator.setInt(1, i);
          localDbOperator.setLong(2, paramRoom.getServer().getGroupId());
          localDbOperator.setLong(3, paramRoom.getRoomId());
          localDbOperator.setLong(4, paramLong);
          localDbOperator.executeUpdate();
        }
      }
    }
    catch (Exception localException1)
    {
      EventDispatcher.getInstance().dispatch(new LogEvent(new LoggerAdapter(logger), "add dept traffic monthly error: " + localException1, 2));
    }
    finally
    {
      localDbOperator.close();
    }
  }

  /**
   * Rolls daily samples into dept_traffic_weekly. It sums user_count over the 1,800,000 ms before
   * paramLong, divides by 6 and rounds up; for example, a sum of 13 gives ceil(13 / 6) = 3. A
   * result of 0 writes nothing, and the insert falls back to an update.
   */
  @Override
  public final void onWorkerEventC(Room paramRoom, long paramLong)
  {
    DbOperator localDbOperator = new DbOperator(this.connection);
    try
    {
      String str = "SELECT sum(user_count) FROM dept_traffic_daily WHERE group_id=? AND dept_id=? AND date_time>=? AND date_time<?";

      localDbOperator.prepare(str);
      localDbOperator.setLong(1, paramRoom.getServer().getGroupId());
      localDbOperator.setLong(2, paramRoom.getRoomId());
      localDbOperator.setLong(3, paramLong - 1800000L);
      localDbOperator.setLong(4, paramLong);

      ResultSet localResultSet = localDbOperator.executeQuery();
      int i = 0;
      if (localResultSet.next())
        i = (int)Math.ceil(localResultSet.getInt(1) / 6.0D);
      if (i > 0)
      {
        String str1 = "INSERT INTO dept_traffic_weekly(group_id,dept_id,user_count,date_time) VALUES(?,?,?,?)";

        localDbOperator.prepare(str1);
        localDbOperator.setLong(1, paramRoom.getServer().getGroupId());
        localDbOperator.setLong(2, paramRoom.getRoomId());
        localDbOperator.setInt(3, i);
        localDbOperator.setLong(4, paramLong);
        try
        {
          localDbOperator.executeUpdate();
        }
        catch (Exception localException)
        {
          str1 = "update dept_traffic_weekly set user_count=? where group_id=? and dept_id=? and date_time=?";

          localDbOperator.prepare(str1);
          localDbOperator.setInt(1, i);
          localDbOperator.setLong(2, paramRoom.getServer().getGroupId());
          localDbOperator.setLong(3, paramRoom.getRoomId());
          localDbOperator.setLong(4, paramLong);
          localDbOperator.executeUpdate();
        }
      }
    }
    catch (Exception localException1)
    {
      EventDispatcher.getInstance().dispatch(new LogEvent(new LoggerAdapter(logger), "add dept traffic weekly error: " + localException1, 2));
    }
    finally
    {
      localDbOperator.close();
    }
  }

  /**
   * Rolls daily samples into dept_traffic_yearly. It sums user_count over the 86,400,000 ms before
   * paramLong, divides by 288 and rounds up; for example, a sum of 600 gives ceil(600 / 288) = 3.
   * A result of 0 writes nothing, and the insert falls back to an update.
   */
  @Override
  public final void onWorkerEventD(Room paramRoom, long paramLong)
  {
    DbOperator localDbOperator = new DbOperator(this.connection);
    try
    {
      String str = "SELECT sum(user_count) FROM dept_traffic_daily WHERE group_id=? AND dept_id=? AND date_time>=? AND date_time<?";

      localDbOperator.prepare(str);
      localDbOperator.setLong(1, paramRoom.getServer().getGroupId());
      localDbOperator.setLong(2, paramRoom.getRoomId());
      localDbOperator.setLong(3, paramLong - 86400000L);
      localDbOperator.setLong(4, paramLong);

      ResultSet localResultSet = localDbOperator.executeQuery();
      int i = 0;
      if (localResultSet.next())
        i = (int)Math.ceil(localResultSet.getInt(1) / 288.0D);
      if (i > 0)
      {
        String str1 = "INSERT INTO dept_traffic_yearly(group_id,dept_id,user_count,date_time) VALUES(?,?,?,?)";

        localDbOperator.prepare(str1);
        localDbOperator.setLong(1, paramRoom.getServer().getGroupId());
        localDbOperator.setLong(2, paramRoom.getRoomId());
        localDbOperator.setInt(3, i);
        localDbOperator.setLong(4, paramLong);
        try
        {
          localDbOperator.executeUpdate();
        }
        catch (Exception localException)
        {
          str1 = "update dept_traffic_yearly set user_count=? where group_id=? and dept_id=? and date_time=?";

          localDbOperator.prepare(str1);
          localDbOperator.setInt(1, i);
          localDbOperator.setLong(2, paramRoom.getServer().getGroupId());
          localDbOperator.setLong(3, paramRoom.getRoomId());
          localDbOperator.setLong(4, paramLong);
          localDbOperator.executeUpdate();
        }
      }
    }
    catch (Exception localException1)
    {
      EventDispatcher.getInstance().dispatch(new LogEvent(new LoggerAdapter(logger), "add dept traffic yearly error: " + localException1, 2));
    }
    finally
    {
      localDbOperator.close();
    }
  }


	
	/**
	 * Returns one history page merging up to 20 live-help transcripts and up to 20 tel
	 * transcripts, sorted with TranscriptStartComparator. The live-help part runs only when
	 * getSkypeUser is empty and pages from getLHHistodyNumber; the tel part always runs and pages
	 * from getSkypeHistoryNumber. A failure in the live-help part empties the list before the tel
	 * part runs; a failure in the tel part removes only the tel rows. One operator serves both
	 * queries.
	 */
	@Override
	public final Transcript[] searchMatching(TranscriptSearchCondition criteria) {
		ArrayList<Transcript> transcripts = new ArrayList<Transcript>();
		DbOperator dbOp = new DbOperator(connection);
		if(criteria.getSkypeUser().length() == 0)
		{
			try
			{
				int pleaceHolder = 0;
				StringBuffer sqlBuilder = new StringBuffer();
				// each set bit marks a placeholder that has to be bound below
				BitSet bindSwitch = new BitSet();
				if( AppConfig.getConnector().getConfig() instanceof DatabaseConfigLoader3)
				{
					sqlBuilder.append("SELECT ");
					sqlBuilder.append("*");
					sqlBuilder.append(" FROM ");
					sqlBuilder.append("transcript");
					sqlBuilder.append(" WHERE ");
					sqlBuilder.append("group_id=?");
					sqlBuilder.append(" AND ");
					sqlBuilder.append("start_time>?");
					sqlBuilder.append(" AND ");
					sqlBuilder.append("start_time<?");
					if (!criteria.getVisitorName().equals("")) {
						bindSwitch.set(0);
						sqlBuilder.append(" AND ");
						sqlBuilder.append("(");
						bindSwitch.set(1);
						sqlBuilder.append("LOWER(visitor_nick) like LOWER(?))");
					}
					if (!criteria.getVisitorCountry().equals("")) {
						bindSwitch.set(2);
						sqlBuilder.append(" AND ");
						sqlBuilder.append("LOWER(visitor_country)=LOWER(?)");
					}
					if (!criteria.getUUID().equals("")) {
						bindSwitch.set(3);
						sqlBuilder.append(" AND ");
						sqlBuilder.append("visitor_uuid=?");
					}
					if (!criteria.getDepartmentName().equals("")) {
						bindSwitch.set(4);
						sqlBuilder.append(" AND ");
						sqlBuilder.append("LOWER(department_name)=LOWER(?)");
					}
					if (!criteria.getStaffName().equals("")) {
						bindSwitch.set(5);
						sqlBuilder.append(" AND ");
						sqlBuilder.append("LOWER(staff_name)=LOWER(?)");
					}
					
					if (!criteria.getSearchKeyWords().equals("")) {
						bindSwitch.set(6);
						sqlBuilder.append(" AND ");
						sqlBuilder.append("(LOWER(question) like LOWER(?)");
						bindSwitch.set(7);
						sqlBuilder.append(" OR ");
						sqlBuilder.append("LOWER(plain) like LOWER(?)");
						bindSwitch.set(8);
						sqlBuilder.append(" OR ");
						sqlBuilder.append("LOWER(remark) like LOWER(?))");
					}
					sqlBuilder.append(" order by start_time desc LIMIT ");
					// The live-help offset is the history number and the page size is fixed at 20;
					// for example, 40 returns the 41st to 60th newest matches.
					sqlBuilder.append(criteria.getLHHistodyNumber());
					sqlBuilder.append(",");
					sqlBuilder.append(20);
				}
				else if( AppConfig.getConnector().getConfig() instanceof DatabaseConfigLoader)
				{
					sqlBuilder.append("SELECT * FROM (");
					sqlBuilder.append("SELECT ");
					// Derby numbers rows only with an empty OVER(), so they are numbered as they
					// come from the derived table, which is ordered newest first.
					sqlBuilder.append("ROW_NUMBER() OVER() AS rownum,ordered.*");
					sqlBuilder.append(" FROM ");
					sqlBuilder.append("(SELECT * FROM transcript");
					sqlBuilder.append(" WHERE ");
					sqlBuilder.append("group_id=?");
					sqlBuilder.append(" AND ");
					sqlBuilder.append("start_time>?");
					sqlBuilder.append(" AND ");
					sqlBuilder.append("start_time<?");
					if (!criteria.getVisitorName().equals("")) {
						bindSwitch.set(0);
						sqlBuilder.append(" AND ");
						sqlBuilder.append("(");
						bindSwitch.set(1);
						sqlBuilder.append("LOWER(visitor_nick) like LOWER(?))");
					}
					if (!criteria.getVisitorCountry().equals("")) {
						bindSwitch.set(2);
						sqlBuilder.append(" AND ");
						sqlBuilder.append("LOWER(visitor_country)=LOWER(?)");
					}
					if (!criteria.getUUID().equals("")) {
						bindSwitch.set(3);
						sqlBuilder.append(" AND ");
						sqlBuilder.append("visitor_uuid=?");
					}

					if (!criteria.getDepartmentName().equals("")) {
						bindSwitch.set(4);
						sqlBuilder.append(" AND ");
						sqlBuilder.append("LOWER(department_name)=LOWER(?)");
					}

					if (!criteria.getStaffName().equals("")) {
						bindSwitch.set(5);
						sqlBuilder.append(" AND ");
						sqlBuilder.append("LOWER(staff_name)=LOWER(?)");
					}

					if (!criteria.getSearchKeyWords().equals("")) {
						bindSwitch.set(6);
						sqlBuilder.append(" AND ");
						sqlBuilder.append("(LOWER(question) like LOWER(?)");
						bindSwitch.set(7);
						sqlBuilder.append(" OR ");
						sqlBuilder.append("LOWER(plain) like LOWER(?)");
						bindSwitch.set(8);
						sqlBuilder.append(" OR ");
						sqlBuilder.append("LOWER(remark) like LOWER(?))");
					}
					// limited condition
					sqlBuilder.append(" order by start_time desc) AS ordered) AS tmp WHERE rownum >");
					// rownum starts at 1 and the lower bound is exclusive, so a history number of 40
					// keeps rownum 41 through 60, as the LIMIT of the MySQL branch does.
					sqlBuilder.append(criteria.getLHHistodyNumber());
					sqlBuilder.append(" AND rownum <=");
					sqlBuilder.append(criteria.getLHHistodyNumber()+ 20);
				}
				else if( AppConfig.getConnector().getConfig() instanceof DatabaseConfigLoader2)
				{
					sqlBuilder = new StringBuffer();
					// pageNum is numbered over the matching transcripts only, newest first.
					sqlBuilder.append("SELECT * FROM (SELECT *, ROW_NUMBER() OVER (order by start_time desc) as pageNum from transcript WHERE ");
					sqlBuilder.append("group_id=?");
					sqlBuilder.append(" AND ");
					sqlBuilder.append("start_time>?");
					sqlBuilder.append(" AND ");
					sqlBuilder.append("start_time<?");
					if (!criteria.getVisitorName().equals("")) {
						bindSwitch.set(0);
						sqlBuilder.append(" AND ");
						sqlBuilder.append("(");
						bindSwitch.set(1);
						sqlBuilder.append("LOWER(visitor_nick) like LOWER(?))");
					}
					if (!criteria.getVisitorCountry().equals("")) {
						bindSwitch.set(2);
						sqlBuilder.append(" AND ");
						sqlBuilder.append("LOWER(visitor_country)=LOWER(?)");
					}
					if (!criteria.getUUID().equals("")) {
						bindSwitch.set(3);
						sqlBuilder.append(" AND ");
						sqlBuilder.append("visitor_uuid=?");
					}
					if (!criteria.getDepartmentName().equals("")) {
						bindSwitch.set(4);
						sqlBuilder.append(" AND ");
						sqlBuilder.append("LOWER(department_name)=LOWER(?)");
					}
					if (!criteria.getStaffName().equals("")) {
						bindSwitch.set(5);
						sqlBuilder.append(" AND ");
						sqlBuilder.append("LOWER(staff_name)=LOWER(?)");
					}
					
					if (!criteria.getSearchKeyWords().equals("")) {
						bindSwitch.set(6);
						sqlBuilder.append(" AND ");
						sqlBuilder.append("(LOWER(question) like LOWER(?)");
						bindSwitch.set(7);
						sqlBuilder.append(" OR ");
						sqlBuilder.append("LOWER(plain) like LOWER(?)");
						bindSwitch.set(8);
						sqlBuilder.append(" OR ");
						sqlBuilder.append("LOWER(remark) like LOWER(?))");
					}
					
					// limited condition
					sqlBuilder.append(") as T WHERE T.pageNum > ");
					// With a history number of 20 this keeps page numbers 21 to 40.
					sqlBuilder.append(criteria.getLHHistodyNumber());
					sqlBuilder.append(" AND T.pageNum <=");
					sqlBuilder.append(criteria.getLHHistodyNumber() + 20);
				}
				// All three forms list the filters in the same order and splice the paging
				// numbers, so one binding sequence serves them all.
				dbOp.prepare(sqlBuilder.toString());
				pleaceHolder++;
				dbOp.setInt(pleaceHolder, criteria.getGroupId());
				pleaceHolder++;
				dbOp.setLong(pleaceHolder, criteria.getBeginDate());
				pleaceHolder++;
				dbOp.setLong(pleaceHolder, criteria.getEndDate());
				if (bindSwitch.get(1)) {
					pleaceHolder++;
					dbOp.setString(pleaceHolder, ("%" + criteria.getVisitorNick() + "%"));
				}
				if (bindSwitch.get(2)) {
					pleaceHolder++;
					dbOp.setString(pleaceHolder, criteria.getVisitorCountry());
				}
				if (bindSwitch.get(3)) {
					pleaceHolder++;
					dbOp.setString(pleaceHolder, criteria.getUUID());
				}
				if (bindSwitch.get(4)) {
					pleaceHolder++;
					dbOp.setString(pleaceHolder, criteria.getDepartmentName());
				}
				if (bindSwitch.get(5)) {
					pleaceHolder++;
					dbOp.setString(pleaceHolder, criteria.getStaffName());
				}
				if (bindSwitch.get(6)) {
					pleaceHolder++;
					// The keyword is URL-encoded here, as in searchTranscripts; the tel part below
					// binds it as typed.
					dbOp.setString(pleaceHolder, "%"
							+ URLEncoder.encode(criteria.getSearchKeyWords(), "utf-8") + "%");
				}
				if (bindSwitch.get(7)) {
					pleaceHolder++;
					dbOp.setString(pleaceHolder, "%"
							+ URLEncoder.encode(criteria.getSearchKeyWords(), "utf-8") + "%");
				}
				if (bindSwitch.get(8)) {
					pleaceHolder++;
					dbOp.setString(pleaceHolder, "%"
							+ URLEncoder.encode(criteria.getSearchKeyWords(), "utf-8") + "%");
				}
				ResultSet rs = dbOp.executeQuery();
				while (rs.next()) {
					String id = rs.getString("id");
					String parentSessionId = rs.getString("parent_session_id");
					String visitorName = rs.getString("visitor_name");
					String visitorNick = rs.getString("visitor_nick");
					String visitorCountry = rs.getString("visitor_country");
					String visitorIp = rs.getString("visitor_ip");
					String visitorProfile = rs.getString("visitor_profile");
					long startTime = rs.getLong("start_time");
					long pickUpTime = rs.getLong("pick_up_time");
					long endTime = rs.getLong("end_time");
					String departmentName = rs.getString("department_name");
					String staffName = rs.getString("staff_name");
					String remark = rs.getString("remark");
					String referUrl = rs.getString("refer_url");
					
					String chatContent = null;
					String plain = rs.getString("plain");
					String browseType = rs.getString("browser_type");
					String displayResolution = rs.getString("display_resoultion");
					int rate = rs.getInt("rate");
					int transcriptNum = rs.getInt("transcript_num");
					String searchContent = null;
					
					String question = rs.getString("question");
					int staffResponseTimes = rs.getInt("staff_response_times");
					long staffResponseTotalUsedTime = rs.getLong("staff_response_total_used_time");
					String customerProfile = rs.getString("customer_profile");
					String ref_url = rs.getString("ref_url");
					String keyword = rs.getString("keyword");
					String searchEngine = rs.getString("search_engine");
					int logoutType = rs.getInt("logout_type");
					Transcript ts = new TranscriptRecord();
					ts.setGroupId(criteria.getGroupId());
					ts.setId(id);
					ts.setParentSessionId(parentSessionId);
					ts.setVisitorName(visitorName);
					ts.setVisitorNick(visitorNick);
					ts.setVisitorCountry(visitorCountry);
					ts.setVisitorIp(visitorIp);
					ts.setVisitorProfile(visitorProfile);
					ts.setStartTime(startTime);
					ts.setPickUpTime(pickUpTime);
					ts.setEndTime(endTime);
					ts.setDepartmentName(departmentName);
					ts.setStaffName(staffName);
					ts.setRemark(remark);
					ts.setReferUrl(referUrl);
					ts.setPlain(plain);
					ts.setBrowserType(browseType);
					ts.setDisplayResoultion(displayResolution);
					ts.setRate(rate);
					ts.setTranscriptNum(transcriptNum);
					ts.setQuestion(question);
					ts.setStaffResponseTimes(staffResponseTimes);
					ts.setStaffResponseTotalUsedTime(staffResponseTotalUsedTime);
					ts.setTranscriptSearchCondition(criteria);
					ts.setCustomerProfile(customerProfile);
					ts.setRef_url(ref_url);
					ts.setKeyword(keyword);
					ts.setSearchEngine(searchEngine);
					ts.setLogoutType(logoutType);
					transcripts.add(ts);
				}
			} catch (Exception e1) {
				logger.error("search V52 LH Error: " + e1.toString());
				transcripts.clear();
			}
		}
		// Marks where the live-help rows end, so the catch below can drop just the tel rows.
		int liveHelpRows = transcripts.size();
		try
		{
			int pleaceHolder = 0;
			
			BitSet bindSwitch = new BitSet();
			StringBuffer sqlBuilder = new StringBuffer();
			
			String sql2 = "";
			if(AppConfig.getConnector().getConfig() instanceof DatabaseConfigLoader3)
			{
				sqlBuilder.append("SELECT ");
				// The implicit join keeps only transcripts that have log lines, and grouping by
				// tel_transcript.id folds their lines into one row each, with n counting them.
				sqlBuilder.append("tel_transcript.*,count(tel_transcript.id) as n");
				sqlBuilder.append(" FROM ");
				sqlBuilder.append("tel_transcript_log, tel_transcript");
				sqlBuilder.append(" WHERE ");
				sqlBuilder.append(" tel_transcript_log.transcript_id = tel_transcript.transcript_id ");
				sqlBuilder.append(" AND ");
				sqlBuilder.append("tel_transcript.group_id=?");
				sqlBuilder.append(" AND ");
				sqlBuilder.append("tel_transcript.start_time>?");
				sqlBuilder.append(" AND ");
				sqlBuilder.append("tel_transcript.start_time<?");
				if (!criteria.getVisitorName().equals("")) {
					bindSwitch.set(0);
					sqlBuilder.append(" AND ");
					sqlBuilder.append("(");
					bindSwitch.set(1);
					sqlBuilder.append("LOWER(tel_transcript.to_username) like LOWER(?))");
				}
				if (!criteria.getVisitorCountry().equals("")) {
					bindSwitch.set(2);
					sqlBuilder.append(" AND ");
					sqlBuilder.append("LOWER(tel_transcript.country)=LOWER(?)");
				}
				if (!criteria.getStaffName().equals("")) {
					bindSwitch.set(3);
					sqlBuilder.append(" AND ");
					sqlBuilder.append("LOWER(tel_transcript.from_username)=LOWER(?)");
				}
				if (!criteria.getSearchKeyWords().equals("")) {
					bindSwitch.set(4);
					sqlBuilder.append(" AND ");
					sqlBuilder.append("LOWER(tel_transcript_log.message) like LOWER(?)");
				}
				sqlBuilder.append(" GROUP BY tel_transcript.id");
				// limited condition
				sqlBuilder.append(" order by tel_transcript.start_time desc LIMIT ");
				// The tel offset is independent of the live-help one; for example, 20 returns the
				// 21st to 40th newest tel transcripts.
				sqlBuilder.append(criteria.getSkypeHistoryNumber());
				sqlBuilder.append(",");
				sqlBuilder.append(20);
				sql2 = sqlBuilder.toString();
			}
			else if(AppConfig.getConnector().getConfig() instanceof DatabaseConfigLoader)
			{
				sqlBuilder.append("SELECT * FROM (");
				sqlBuilder.append("SELECT ");
				sqlBuilder.append("ROW_NUMBER() OVER() AS rownum,temp.*  from (SELECT distinct tel_transcript.* from tel_transcript ");
				if(criteria.getSearchKeyWords().equals(""))
				{
					sqlBuilder.append(" left ");
				}
				else
				{
					sqlBuilder.append(" inner ");
				}
				sqlBuilder.append("join tel_transcript_log on tel_transcript_log.transcript_id = tel_transcript.transcript_id");
				sqlBuilder.append(" WHERE ");
				// %LIKE% is a marker, not SQL: it is swapped for the keyword condition or removed
				// once the statement is built. The left or inner join chosen above keeps
				// transcripts without log lines only when there is no keyword.
				sqlBuilder.append("tel_transcript.group_id=? %LIKE%");
				sqlBuilder.append(" AND ");
				sqlBuilder.append("tel_transcript.start_time>?");
				sqlBuilder.append(" AND ");
				sqlBuilder.append("tel_transcript.start_time<?");
				if (!criteria.getVisitorName().equals("")) {
					bindSwitch.set(0);
					sqlBuilder.append(" AND ");
					sqlBuilder.append("(");
					bindSwitch.set(1);
					sqlBuilder.append("LOWER(tel_transcript.to_username) like LOWER(?))");
				}
				if (!criteria.getVisitorCountry().equals("")) {
					bindSwitch.set(2);
					sqlBuilder.append(" AND ");
					sqlBuilder.append("LOWER(tel_transcript.country)=LOWER(?)");
				}
				if (!criteria.getStaffName().equals("")) {
					bindSwitch.set(3);
					sqlBuilder.append(" AND ");
					sqlBuilder.append("LOWER(tel_transcript.from_username)=LOWER(?)");
				}
				// Rows are numbered newest first and the lower bound is exclusive, as in the
				// live-help search above.
				sqlBuilder.append(" order by tel_transcript.start_time desc) as temp )as tmp where rownum >");
				
				sqlBuilder.append(criteria.getSkypeHistoryNumber());
				sqlBuilder.append(" AND rownum <=");
				// With a history number of 20, this keeps rownum 21 through 40.
				sqlBuilder.append(criteria.getSkypeHistoryNumber()+20);
				
				sql2 = sqlBuilder.toString();
				// the keyword filter sits right after group_id, so it is bound second
				if(criteria.getSearchKeyWords().equals(""))
				{
					sql2 = sql2.replaceAll("%LIKE%", "");
				}
				else
				{
					bindSwitch.set(4);
					sql2 = sql2.replaceAll("%LIKE%", " AND LOWER(tel_transcript_log.message) like LOWER(?)");
				}
			}
			else if(AppConfig.getConnector().getConfig() instanceof DatabaseConfigLoader2)
			{
				sqlBuilder = new StringBuffer();
				// The join gives one row per log line; DISTINCT folds them back into one row per
				// matching transcript, and pageNum numbers those newest first.
				sqlBuilder.append("SELECT * FROM (SELECT temp.*, ROW_NUMBER() OVER (order by temp.start_time desc) as pageNum FROM (SELECT distinct tel_transcript.* from tel_transcript_log, tel_transcript WHERE ");
				sqlBuilder.append(" tel_transcript_log.transcript_id = tel_transcript.transcript_id ");
				sqlBuilder.append(" AND ");
				sqlBuilder.append("tel_transcript.group_id=?");
				sqlBuilder.append(" AND ");
				sqlBuilder.append("tel_transcript.start_time>?");
				sqlBuilder.append(" AND ");
				sqlBuilder.append("tel_transcript.start_time<?");
				if (!criteria.getVisitorName().equals("")) {
					bindSwitch.set(0);
					sqlBuilder.append(" AND ");
					sqlBuilder.append("(");
					bindSwitch.set(1);
					sqlBuilder.append("LOWER(tel_transcript.to_username) like LOWER(?))");
				}
				if (!criteria.getVisitorCountry().equals("")) {
					bindSwitch.set(2);
					sqlBuilder.append(" AND ");
					sqlBuilder.append("LOWER(tel_transcript.country)=LOWER(?)");
				}
				if (!criteria.getStaffName().equals("")) {
					bindSwitch.set(3);
					sqlBuilder.append(" AND ");
					sqlBuilder.append("LOWER(tel_transcript.from_username)=LOWER(?)");
				}
				if (!criteria.getSearchKeyWords().equals("")) {
					bindSwitch.set(4);
					sqlBuilder.append(" AND ");
					sqlBuilder.append("LOWER(tel_transcript_log.message) like LOWER(?)");
				}
				sqlBuilder.append(" ) as temp) as T WHERE T.pageNum > ");
				sqlBuilder.append(criteria.getSkypeHistoryNumber());
				sqlBuilder.append(" AND T.pageNum <=");
				sqlBuilder.append(criteria.getSkypeHistoryNumber() + 20);
				
				sql2 = sqlBuilder.toString();
			}
				
			dbOp.prepare(sql2);
			
			// This form binds the keyword second to match the marker's position; the other two
			// forms bind it last, after the name, country and staff filters.
			if(AppConfig.getConnector().getConfig() instanceof DatabaseConfigLoader)
			{
				pleaceHolder++;
				dbOp.setInt(pleaceHolder, criteria.getGroupId());
				if (bindSwitch.get(4)) {
					pleaceHolder++;
					// Tel keywords are bound as typed, with no URL encoding.
					dbOp.setString(pleaceHolder, "%" + criteria.getSearchKeyWords()+ "%");
				}
				pleaceHolder++;
				dbOp.setLong(pleaceHolder, criteria.getBeginDate());
				pleaceHolder++;
				dbOp.setLong(pleaceHolder, criteria.getEndDate());
				
				if (bindSwitch.get(1)) {
					pleaceHolder++;
					dbOp.setString(pleaceHolder, ("%" + criteria.getVisitorNick() + "%"));
				}
				if (bindSwitch.get(2)) {
					pleaceHolder++;
					dbOp.setString(pleaceHolder, criteria.getVisitorCountry());
				}
				if (bindSwitch.get(3)) {
					pleaceHolder++;
					dbOp.setString(pleaceHolder, criteria.getStaffName());
				}
			}
			else
			{
				pleaceHolder++;
				dbOp.setInt(pleaceHolder, criteria.getGroupId());
				pleaceHolder++;
				dbOp.setLong(pleaceHolder, criteria.getBeginDate());
				pleaceHolder++;
				dbOp.setLong(pleaceHolder, criteria.getEndDate());
			
				if (bindSwitch.get(1)) {
					pleaceHolder++;
					dbOp.setString(pleaceHolder, ("%" + criteria.getVisitorNick() + "%"));
				}
				if (bindSwitch.get(2)) {
					pleaceHolder++;
					dbOp.setString(pleaceHolder, criteria.getVisitorCountry());
				}
				if (bindSwitch.get(3)) {
					pleaceHolder++;
					dbOp.setString(pleaceHolder, criteria.getStaffName());
				}
				if (bindSwitch.get(4)) {
					pleaceHolder++;
					dbOp.setString(pleaceHolder, "%" + criteria.getSearchKeyWords()
							+ "%");
				}
			}
			
			ResultSet rs = dbOp.executeQuery();
			while (rs.next()) {
				String id = rs.getString("transcript_id");
				String parentSessionId = "";
				String visitorName = rs.getString("to_username");
				// Tel rows have no separate nickname, so the visitor name fills both fields;
				// columns with no tel counterpart get empty strings or zeros.
				String visitorNick = visitorName;

				String visitorCountry = rs.getString("country");
				String visitorIp = "";
				String visitorProfile = "";
				long waitTime = rs.getLong("wait_time");
				long startTime = rs.getLong("start_time");
				long endTime = rs.getLong("end_time");
				// the call is counted from the moment the caller started waiting
				long requestTime = startTime - waitTime;
				String departmentName = "";
				String staffName = rs.getString("from_username");
				String remark = "";
				String referUrl = "";

				String plain = "";
				String browseType = "";
				String displayResolution = "";
				int rate = 0;
				int transcriptNum = rs.getInt("transcript_count");
				
				String question = "";
				int staffResponseTimes = 0;
				long staffResponseTotalUsedTime = 0L;
				String customerProfile = "";
				Transcript ts = new TranscriptRecord();
				ts.setSkypeMode(true);
				ts.setGroupId(criteria.getGroupId());
				ts.setId(id);
				ts.setParentSessionId(parentSessionId);
				ts.setVisitorName(visitorName);
				ts.setVisitorNick(visitorNick);
				ts.setVisitorCountry(visitorCountry);
				ts.setVisitorIp(visitorIp);
				ts.setVisitorProfile(visitorProfile);
				// The record's start time is the request time and its pickup time is the tel
				// start; for example, start 10,000 with wait 2,500 gives start 7,500 and pickup
				// 10,000.
				ts.setStartTime(requestTime);
				ts.setPickUpTime(startTime);
				ts.setEndTime(endTime);
				ts.setDepartmentName(departmentName);
				ts.setStaffName(staffName);
				ts.setRemark(remark);
				ts.setReferUrl(referUrl);
				ts.setPlain(plain);
				ts.setBrowserType(browseType);
				ts.setDisplayResoultion(displayResolution);
				ts.setRate(rate);
				// transcript_count is the number of log lines onCallbackB wrote for this call.
				ts.setTranscriptNum(transcriptNum);
				ts.setQuestion(question);
				ts.setStaffResponseTimes(staffResponseTimes);
				ts.setStaffResponseTotalUsedTime(staffResponseTotalUsedTime);
				ts.setTranscriptSearchCondition(criteria);
				ts.setCustomerProfile(customerProfile);
				transcripts.add(ts);
			}
		} catch (Exception e1) {
			// Only the tel rows are dropped here; the live-help rows found earlier are kept.
			logger.error("search V52 Skype error: " + e1.toString());
			transcripts.subList(liveHelpRows, transcripts.size()).clear();
		}finally {
			dbOp.close();
		}

		// The two sources stay in separate runs until this sort places them in the comparator's
		// order; the comparator is given this DAO.
		Collections.sort(transcripts, new TranscriptStartComparator(this));
		return transcripts
		.toArray(new Transcript[0]);
	}



  /**
   * 列出指定会话的全部消息记录
   */
  @Override
  public final List listByName(String transcript_id) {
    // Rows come back in whatever order the database returns, since there is no ORDER BY. On error
    // the records read so far are returned.
    List list = new ArrayList();
    DbOperator dbOperator = new DbOperator(connection);
    try {
      dbOperator.prepare(
          "SELECT * FROM tel_transcript_log WHERE transcript_id = ?");
      dbOperator.setString(1, transcript_id);
      ResultSet resultSet = dbOperator.executeQuery();
      while (resultSet.next()) {
        String username = resultSet.getString("username");
        String message = resultSet.getString("message");
        Long time = resultSet.getLong("start_time");
        Boolean isOperator = resultSet.getBoolean("is_operator");
        TcRecord record = new TcRecord(username, message, time.longValue(),
                                       isOperator.booleanValue());
        list.add(record);
      }
      return list;
    }
    catch (Exception ex) {
      logger.error("Get Skype Search Detail Error: " + ex);
    }
    finally {
      dbOperator.close();
    }
    return list;
  }

  /**
   * 得到访客统计信息
   *@param accountId int 组的id
   *@param realName String 客服的名字
   *@param page int 页面序号（取得20*page-20*page+20的记录）
   *@param searchType int 请求类型（0则不指定）
   *@param fromDate long 起始日期
   *@param toDate long 终止日期
   *@param onlyOwn boolean 为true时同时包含未接待(staff_name为空)的条目
   *@param threashold long  阈值，只取进入时间+阈值  <  结束时间 的条目
   *
   * @return Message 出错时为null
   */
  @Override
  public final Message getStats(int accountId, String realName,
                                int page, int searchType, long fromDate,
                                long toDate, boolean onlyOwn, long threashold) {
    Message root = new Message("VDetails");
    DbOperator dbOperator = new DbOperator(connection);

    try {
      // Only DatabaseConfigLoader3 and DatabaseConfigLoader get a query. With any other config
      // class qry stays empty, the prepare fails and null is returned.
      boolean usingMysql = false;
      boolean usingDerby = false;
      StringBuffer buffer = new StringBuffer();
      String qry = "";


      if (AppConfig.getConnector().getConfig() instanceof DatabaseConfigLoader3) {
        usingMysql = true;
      }else if(AppConfig.getConnector().getConfig() instanceof DatabaseConfigLoader){
        usingDerby = true;
      }

      // MySQL 用 LIMIT 分页
      if (usingMysql) {
        buffer.
            append(
                "SELECT transcript_id,visitor_name,visitor_nick,staff_name,login_time,logout_time,type,ip,country,department FROM visitor_access_log2 WHERE group_id =? AND login_time >? AND login_time<? ");
        // threashold is spliced in as a number. For example, 5000 keeps visits that lasted more
        // than 5000.
        buffer.append(" AND login_time +").append(String.valueOf(
            threashold)).append(" <logout_time ");
        // Both variants contain exactly one placeholder, so realName is always bound at 4 and the
        // optional type at 5.
        if (onlyOwn) {
          buffer.
              append(
                  " AND (staff_name='' OR LOWER(staff_name) = LOWER(?)) ");
        }
        else {
          buffer.append(" AND LOWER(staff_name) = LOWER(?) ");
        }
        if (searchType != 0) {
          buffer.append("AND type =? ");
        }
        buffer.append(" LIMIT ");
        // Page n skips n * 20 rows; for example, page 2 returns rows 41 to 60.
        buffer.append(page * 20);
        buffer.append(",");
        buffer.append(20);
        qry = buffer.toString();
      } else if(usingDerby){
        // Derby 用 ROW_NUMBER() 分页
        buffer.append("SELECT * FROM (");
        buffer.append("SELECT ");
        buffer.append("ROW_NUMBER() OVER() AS rownum,visitor_access_log2.*");
        buffer.append(" FROM ");
        buffer.append("visitor_access_log2");
        buffer.append(" WHERE ");
        buffer.append("group_id=?");
        buffer.append(" AND ");
        buffer.append("login_time>?");
        buffer.append(" AND ");
        buffer.append("login_time<?");
        buffer.append(" AND login_time +").append(String.valueOf(
                  threashold)).append(" <logout_time ");


        if (onlyOwn) {
          buffer.
              append(
                  " AND (staff_name='' OR LOWER(staff_name) = LOWER(?)) ");
        }
        else {
          buffer.append(" AND LOWER(staff_name) = LOWER(?) ");
        }
        if (searchType != 0) {
          buffer.append("AND type =? ");
        }
        buffer.append(" ) AS tmp WHERE rownum >");
        // rownum starts at 1 and the lower bound is exclusive, so page 2 keeps rownum 41 to 60,
        // the same span as the LIMIT form.
        buffer.append(page * 20);
        buffer.append(" AND rownum <=");
        buffer.append(page * 20+20);
        qry = buffer.toString();

      }

      dbOperator.prepare(qry);
      dbOperator.setInt(1, accountId);
      dbOperator.setLong(2, fromDate);
      dbOperator.setLong(3, toDate);
      dbOperator.setString(4, realName);

      if (searchType != 0) {
        // The type is the only optional placeholder and always takes position 5; searchType 0
        // leaves it out.
        dbOperator.setInt(5, searchType);
      }

      ResultSet rs = dbOperator.executeQuery();

      while (rs.next()) {
        String transcriptId = rs.getString("transcript_id");
        String vname = rs.getString("visitor_name");
        String vprettyname = rs.getString("visitor_nick");
        String staffName = rs.getString("staff_name");
        long starttime = rs.getLong("login_time");
        long endtime = rs.getLong("logout_time");
        int type = rs.getInt("type");
        String ip = rs.getString("ip");
        String country = rs.getString("country");
        String department = rs.getString("department");

        Message child = new Message("staff");
        child.putAttribute("nm", staffName);
        child.putAttribute("vna", vname);
        child.putAttribute("vnn", vprettyname);

        //put Transid, ip, country and department
        child.putAttribute("tid", transcriptId);
        child.putAttribute("ip", ip);
        child.putAttribute("ct", country);
        child.putAttribute("dm", department);

        child.putAttribute("tp", String.valueOf(type));
        child.putAttribute("st", String.valueOf(starttime));
        child.putAttribute("et", String.valueOf(endtime));
        root.addChild(child);
      }
      // The total comes from a second query with the same filters, so tt counts all matches, not
      // just this page.
      int totalcount = countVisitorAccessLogs(accountId, realName, searchType,
                                              fromDate, toDate,
                                              onlyOwn, threashold);

      root.putAttribute("tt", String.valueOf(totalcount));
      return root;
    }
    catch (Exception ex) {
      logger.error("add visitor access log2 error: " + ex);
    }
    finally {
      dbOperator.close();
    }

    return null;

  }

  /**
   * 统计符合条件的访客记录总数（出错时为0）
   */
  private int countVisitorAccessLogs(int accountId, String realName,
                                     int searchType, long fromDate, long toDate,
                                     boolean onlyOwn, long threashold) {
    DbOperator dbOperator = new DbOperator(connection);
    try {
      // This WHERE must stay identical to getStats's filters, with the same placeholder positions,
      // or tt and the pages disagree.
      String qry = "SELECT COUNT(*) as n FROM visitor_access_log2 WHERE group_id =? AND login_time >? AND login_time<? ";

      qry += " AND login_time +" + String.valueOf(threashold) +
          " <logout_time ";

      if (onlyOwn) {
        qry += " AND (staff_name='' OR LOWER(staff_name) = LOWER(?)) ";
      }
      else {
        qry += " AND LOWER(staff_name) = LOWER(?) ";
      }

      if (searchType != 0) {
        qry += "AND type =? ";
      }

      dbOperator.prepare(qry);
      dbOperator.setInt(1, accountId);
      dbOperator.setLong(2, fromDate);
      dbOperator.setLong(3, toDate);
      dbOperator.setString(4, realName);

      if (searchType != 0) {
        dbOperator.setInt(5, searchType);
      }

      ResultSet rs = dbOperator.executeQuery();

      // With no row the count is 0; COUNT normally returns one row.
      if (!rs.next()) {
        return 0;
      }

      return rs.getInt("n");

    }
    catch (Exception ex) {
      logger.error("get visitor log count error: " + ex);
    }
    finally {
      dbOperator.close();
    }
    return 0;
  }

}
