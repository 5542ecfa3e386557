package unnamed;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import com.alsara.jchat.AppConfig;
import org.apache.log4j.Logger;

// Reads and writes staff and admin accounts and the staff report counters through SQL statements.
public class LiveHelpDao extends ChatEventAdapter {
	
	private static final Logger logger = Logger.getLogger(LiveHelpDao.class);
	private ConnectionSource connection;
	public LiveHelpDao(ConnectionSource ds){
		this.connection = ds;
	}
	
	public final void setSchema(ConnectionSource connection){
		this.connection = connection;
	}


	@Override
	public final void onAuthResult(HttpResponse2 resp, String usr, String password, boolean encrty , HttpSession session) {
		SqlStatement sstmt = new SqlStatement(this.connection);
		HttpResponse2 reply = new HttpResponse2();
	 	reply.setCode(12);
		reply.setClosed(password.length() == 0);
	 	reply.setCode(0);
		try
		{
			String sql = "select "+this.connection.getConfig().getIdColumn()+" from "+this.connection.getConfig().getTableName()+" where "+this.connection.getConfig().getKeyColumn()+"=?";
			sstmt.prepare(sql);
			sstmt.setString(1, usr);
			ResultSet rs = sstmt.executeQuery();
			if(rs.next()){
				String pswd = rs.getString(this.connection.getConfig().getIdColumn());
				// Bring both sides to the same upper-case encoded form before comparing
				if(this.connection.getConfig().isEncrypted()){
					String _pswd = encrty ? password.toUpperCase() : AppConfig.passwordEncoder.encode(password, "UTF-8");
					String pswd_ = pswd.toUpperCase();
					password = _pswd.toUpperCase();
					pswd = pswd_;
				}
				else{
					if(encrty){
						pswd = AppConfig.passwordEncoder.encode(pswd, "UTF-8").toUpperCase();
						password = password.toUpperCase();
					}
				}
				reply.setCode(password.equals(pswd) ? 0 : 1);		
			}
			else{
				reply.setCode(4);		
			}
		}
		catch(Exception e){
			logger.error("get client login result error: "+e);
			reply.setCode(3);
		}
		finally{
			session.send(reply);
			sstmt.close();
		}
	}

	@Override
	public final boolean isEnabledH(int id) {
		SqlStatement sstmt = new SqlStatement(this.connection);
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

	@Override
	public final boolean onFlagG(int id) {
		SqlStatement sstmt = new SqlStatement(this.connection);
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

	@Override
	public final boolean onStringEvent(int id, String pswd) {
		SqlStatement sstmt = new SqlStatement(this.connection);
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

	@Override
	public final boolean onStatusChange(int id, long time, String ip) {
		SqlStatement sstmt = new SqlStatement(this.connection);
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

	@Override
	public final SessionStats[] listFrames(int catId) {
		SqlStatement sstmt = new SqlStatement(this.connection);
		List<SessionStats> adms = new ArrayList<SessionStats>();
		try{
			String sql = "select * from admin where group_id=?";
			sstmt.prepare(sql);
			sstmt.setInt(1, catId);
			ResultSet rs = sstmt.executeQuery();
			while(rs.next()){
				int id = rs.getInt("id");
				String cat = rs.getString("name");
				String ftp = rs.getString("password");
				String note = rs.getString("email");
				if(note == null)
					note = "";
				long flag = rs.getLong("created_time");
				long time = rs.getLong("last_active_time");
				String ip = rs.getString("last_active_ip");
				if(ip == null)
					ip = "";
				SessionStats adm = new SessionStats();
				adm.setStatus(id);
				adm.setUrl(cat);
				adm.setPassword(ftp);
				adm.setEncrypted(true);
				adm.setError(note);
				adm.setCreationTime(flag);
				adm.setLatency(time);
				adm.setLastIp(ip);
				adms.add(adm);
			}
		}
		catch(Exception e){
			logger.error("get admin accounts error: "+e);
			adms.clear();
		}
		finally{
			sstmt.close();
		}
		return adms.toArray(new SessionStats[0]);
	}

	@Override
	public final int onChatMessage(int catId, String cat, String ftp, String note, long sent, long latency, String ip) {
		SqlStatement sstmt = new SqlStatement(this.connection);
		int id = 0;
		try
		{
			String sql = "insert into admin(group_id,name,password,email,created_time,last_active_time,last_active_ip) values(?,?,?,?,?,?,?)";
			sstmt.prepare(sql);
			sstmt.setInt(1, catId);
			sstmt.setString(2, cat);
			sstmt.setString(3, ftp);
			sstmt.setString(4, note);
			sstmt.setLong(5, sent);
			sstmt.setLong(6, latency);
			sstmt.setString(7, ip);
			if(sstmt.executeUpdate() > 0){
				sql = "select id from admin where group_id=? and name=?";
				sstmt.prepare(sql);
				sstmt.setInt(1, catId);
				sstmt.setString(2, cat);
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

	@Override
	public final boolean onStringEventD(int id, String pswd) {
		SqlStatement sstmt = new SqlStatement(this.connection);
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

	@Override
	public final boolean onLongEvent(int id, int request, int query, long time,
							   String ip, int requestNum, int replyNum, long replyTime, int replyCount, long onlineTime, long pickUpTime) {
		SqlStatement sstmt = new SqlStatement(this.connection);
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

	@Override
	public final boolean onBulkEvent(int catId, String name, int request, int query, int requestNum, int replyNum, long replyTime,
								  int replyCount, long onlineTime, long pickUpTime) {
		SqlStatement sstmt = new SqlStatement(this.connection);
		String sSql = "SELECT COUNT(id) as n FROM report_staff WHERE date=? AND name=?";
		String iSql = "INSERT INTO report_staff (group_id,name,total_credits,rating_times ,pick_up_number ,reject_number,response_total_used_time ,response_times ,online_time ,date,pick_up_time) VALUES(?,?,?,?,?,?,?,?,?,?,?)";
		String uSql = "UPDATE report_staff SET total_credits=?,rating_times=?,pick_up_number=?,reject_number=?,response_total_used_time=?,response_times=?,online_time=?,pick_up_time=? WHERE date=? AND name=? AND group_id=?";
		Date date = new Date(System.currentTimeMillis());
		Timestamp time = new Timestamp(System.currentTimeMillis());
		try
		{
			sstmt.prepare(sSql);
			sstmt.setDate(1, date);
			sstmt.setString(2, name);
			ResultSet rs = sstmt.executeQuery();
			boolean isExist = false;
			while (rs.next()) {
				if (rs.getInt("n") > 0) {
					isExist = true;
				}
			}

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
				sstmt.setLong(11, pickUpTime);

				sstmt.executeUpdate();

			} else {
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
				sstmt.setInt(1, request+sReq);
				sstmt.setInt(2, query+sQuery);
				sstmt.setInt(3, requestNum + sReqNum);
				sstmt.setInt(4, replyNum + sReplyNum);
				sstmt.setLong(5, replyTime + sReplyTime);
				sstmt.setInt(6, replyCount + sReplyCnt);
				sstmt.setLong(7, onlineTime+ sOnlineTime);
				sstmt.setLong(8, pickUpTime + sPickUpTime);
				sstmt.setDate(9, date);
				sstmt.setString(10, name);
				sstmt.setInt(11, catId);

				sstmt.executeUpdate();
			}
			return false;
		}
		catch(Exception e){
			// Retry with a timestamp for databases whose date column does not accept a java.sql.Date
			try {
				String timeSql = "SELECT COUNT(id) as n FROM report_staff WHERE date=? AND name=?";
				sstmt.prepare(timeSql);
				sstmt.setTimestamp(1, time);
				sstmt.setString(2, name);
				ResultSet rs = sstmt.executeQuery();
				boolean isExist = false;
				while (rs.next()) {
					if (rs.getInt("n") > 0) {
						isExist = true;
					}
				}
				if (isExist) {
					sSql = "SELECT total_credits,rating_times ,pick_up_number ,reject_number,response_total_used_time ,response_times ,online_time,pick_up_time FROM report_staff WHERE date=? AND name=? AND group_id=?";
					sstmt.prepare(sSql);
					sstmt.setDate(1, date);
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
					sstmt.setDate(9, date);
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
			}catch (Exception e2) {
				logger.error("Update Staff Info For Report error: "+e2);
			}
			return false;
		}
		finally{
			sstmt.close();
		}
	}

	@Override
	public final SessionStats[] listFramesB(int catId) {
		SqlStatement sstmt = new SqlStatement(this.connection);
		List<SessionStats> stfs = new ArrayList<SessionStats>();
		SessionStats[] stfs1 = null;
		try{
			String sql = "select * from staff where group_id=?";
			sstmt.prepare(sql);
			sstmt.setInt(1, catId);
			ResultSet rs = sstmt.executeQuery();
			while(rs.next()){
				int id = rs.getInt("id");
				String cat = rs.getString("name");
				String ftp = rs.getString("password");
				String note = rs.getString("email");
				if(note == null)
					note = "";
				int request = rs.getInt("total_credits");
				int query = rs.getInt("rating_times");
				long flag = rs.getLong("created_time");
				long time = rs.getLong("last_active_time");
				String ip = rs.getString("last_active_ip");
				if(ip == null)
					ip = "";
				int requestNum = rs.getInt("pick_up_number");
				int replyNum = rs.getInt("reject_number");
				long replyTime = rs.getLong("response_total_used_time");
				int replyCount = rs.getInt("response_times");
				long onlineTime = rs.getLong("online_time");
				long pickUpTime = rs.getLong("pickup_time");
				SessionStats stf = new SessionStats();
				stf.setStatus(id);
				stf.setUrl(cat);
				stf.setPassword(ftp);
				stf.setEncrypted(true);
				stf.setError(note);
				stf.setTotalChats(request);
				stf.setRequests(query);
				stf.setCreationTime(flag);
				stf.setLatency(time);
				stf.setLastIp(ip);
				stf.setPageCount(requestNum);
				stf.setReplyCount(replyNum);
				stf.setResponseTotal(replyTime);
				stf.setReportCount(replyCount);
				stf.setOtherTotal(onlineTime);
				stf.setTotalWait(pickUpTime);
				stfs.add(stf);
			}
			stfs1 = stfs.toArray(new SessionStats[0]);
			sql = "select department_id from staff_department where staff_id=?";
			sstmt.prepare(sql);
			for(int i = 0; i < stfs1.length; i++){
				sstmt.setInt(1, stfs1[i].getStatus());
				rs = sstmt.executeQuery();
				while(rs.next()){
					int catId1 = rs.getInt("department_id");
					stfs1[i].addEntryId(catId1);
				}
			}
		}
		catch(Exception e){
			logger.error("get staff accounts error: "+e);
			stfs.clear();
			return new SessionStats[0];
		}
		finally{
			sstmt.close();
		}
		return stfs1;
	}

	@Override
	public final int onRouteEvent(int catId, String cat, String ftp, String note,
							int request, int query, long flag, long time, String ip) {
		SqlStatement sstmt = new SqlStatement(this.connection);
		int id = 0;
		try
		{
			String sql = "insert into staff(group_id,name,password,email,total_credits,rating_times,created_time,last_active_time,last_active_ip) values(?,?,?,?,?,?,?,?,?)";
			sstmt.prepare(sql);
			sstmt.setInt(1, catId);
			sstmt.setString(2, cat);
			sstmt.setString(3, ftp);
			sstmt.setString(4, note);
			sstmt.setInt(5, request);
			sstmt.setInt(6, query);
			sstmt.setLong(7, flag);
			sstmt.setLong(8, time);
			sstmt.setString(9, ip);
			if(sstmt.executeUpdate() > 0){
				sql = "select id from staff where group_id=? and name=?";
				sstmt.prepare(sql);
				sstmt.setInt(1, catId);
				sstmt.setString(2, cat);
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

}
