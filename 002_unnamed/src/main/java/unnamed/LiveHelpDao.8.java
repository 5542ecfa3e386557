package unnamed;
import com.alsara.jchat.AppConfig;
import com.alsara.jchat.metadata.Transcript;
import com.alsara.jchat.metadata.TranscriptSearchCondition;

import java.net.URLEncoder;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;

import org.apache.log4j.Logger;

/**
 * Searches stored chat transcripts for the transcript history view, combining live-help
 * transcripts with tel transcripts in one result.
 */
public class LiveHelpDao extends ChatEventAdapter {

	private static final Logger logger = Logger.getLogger(LiveHelpDao.class);
	private ProxoolConnector connection;
	
	@Override
	public final Transcript[] searchMatching(TranscriptSearchCondition criteria) {
		ArrayList<Transcript> transcripts = new ArrayList<Transcript>();
		// One operator serves both queries in turn and is closed only in the final finally block.
		DbOperator dbOp = new DbOperator(connection);
		// Live-help transcripts are searched only when no skype user is given; the tel search
		// below runs in every case.
		if(criteria.getSkypeUser().length() == 0)
		{
			try
			{
				int pleaceHolder = 0;
				StringBuffer sqlBuilder = new StringBuffer();
				// each set bit marks a placeholder that has to be bound below
				BitSet bindSwitch = new BitSet();
				if( AppConfig.getInstance().getDatabaseConfig() instanceof DatabaseConfigLoader3)
				{
					sqlBuilder.append("SELECT ");
					sqlBuilder.append("*");
					sqlBuilder.append(" FROM ");
					sqlBuilder.append("transcript");
					sqlBuilder.append(" WHERE ");
					sqlBuilder.append("group_id=?");
					sqlBuilder.append(" AND ");
					// Both time bounds are exclusive, so a transcript starting exactly on either
					// bound is left out.
					sqlBuilder.append("start_time>?");
					sqlBuilder.append(" AND ");
					sqlBuilder.append("start_time<?");
					if (!criteria.getVisitorName().equals("")) {
						bindSwitch.set(0);
						sqlBuilder.append(" AND ");
						sqlBuilder.append("(");
						bindSwitch.set(1);
						// LOWER on both sides makes the match case-insensitive.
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
					// Offset first, then page size. A history number of 40 returns rows 41 to 60
					// of the newest-first order.
					sqlBuilder.append(" order by start_time desc LIMIT ");
					sqlBuilder.append(criteria.getLHHistodyNumber());
					sqlBuilder.append(",");
					sqlBuilder.append(20);
				}
				else if( AppConfig.getInstance().getDatabaseConfig() instanceof DatabaseConfigLoader)
				{
					sqlBuilder.append("SELECT * FROM (");
					sqlBuilder.append("SELECT ");
					sqlBuilder.append("ROW_NUMBER() OVER() AS rownum,transcript.*");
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
					// limited condition
					sqlBuilder.append(" ) AS tmp WHERE rownum >=");
					// rownum starts at 1 and both bounds are inclusive, so a history number of 40
					// keeps rownum 40 through 60.
					sqlBuilder.append(criteria.getLHHistodyNumber());
					sqlBuilder.append(" AND rownum <=");
					sqlBuilder.append(criteria.getLHHistodyNumber()+ 20);
				}
				else if( AppConfig.getInstance().getDatabaseConfig() instanceof DatabaseConfigLoader2)
				{
					sqlBuilder = new StringBuffer();
					// pageNum is numbered over the whole table before the outer WHERE filters
					// apply, so it counts every transcript, not only the matching ones.
					sqlBuilder.append("SELECT * FROM (SELECT *, ROW_NUMBER() OVER (order by start_time desc) as pageNum from transcript) as T WHERE ");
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
					sqlBuilder.append(" AND T.pageNum > ");
					// The upper bound is the fixed value 20. With a history number of 0 this keeps
					// page numbers 1 to 20.
					sqlBuilder.append(criteria.getLHHistodyNumber());
					sqlBuilder.append(" AND T.pageNum <=");
					sqlBuilder.append(20);
				}
				// Binding must follow the append order above: group, begin, end, then bits 1 to 8
				// ascending, each bound value taking the next 1-based index. With only country and
				// staff set, country is bound to 4 and staff to 5.
				dbOp.prepare(sqlBuilder.toString());
				pleaceHolder++;
				dbOp.setString(pleaceHolder, criteria.getGroupId());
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
					// The bound pattern is the URL-encoded keyword text wrapped in wildcards, so
					// "a b" becomes "%a+b%". The same pattern feeds all three OR-ed columns.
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
				// Only the live-help results are dropped here; the tel search still runs and adds
				// its rows.
				logger.error("search V52 LH Error: " + e1.toString());
				transcripts.clear();
			}
		}
		// The tel transcript rows are appended after any live-help rows and share the same
		// operator.
		try
		{
			int pleaceHolder = 0;
			
			BitSet bindSwitch = new BitSet();
			StringBuffer sqlBuilder = new StringBuffer();
			
			// This stays empty when the configured database type matches none of the branches
			// below.
			String sql2 = "";
			if(AppConfig.getInstance().getDatabaseConfig() instanceof DatabaseConfigLoader3)
			{
				sqlBuilder.append("SELECT ");
				// Each transcript joins to many log rows. The GROUP BY below folds them into one
				// row per transcript, and n counts them.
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
				// The tel search pages with its own history number, independent of the live-help
				// offset.
				sqlBuilder.append(criteria.getSkypeHistoryNumber());
				sqlBuilder.append(",");
				sqlBuilder.append(20);
				sql2 = sqlBuilder.toString();
			}
			else if(AppConfig.getInstance().getDatabaseConfig() instanceof DatabaseConfigLoader)
			{
				sqlBuilder.append("SELECT * FROM (");
				sqlBuilder.append("SELECT ");
				// DISTINCT folds the one-row-per-log-line output of the join back into one row per
				// transcript.
				sqlBuilder.append("ROW_NUMBER() OVER() AS rownum,temp.*  from (SELECT distinct tel_transcript.* from tel_transcript ");
				// An inner join is needed only when a keyword filter on the log message applies.
				// Otherwise a left join keeps transcripts that have no log rows.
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
				// %LIKE% is a token replaced further down by the keyword filter or by nothing. It
				// places that filter's placeholder second.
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
				sqlBuilder.append(" ) as temp )as tmp where rownum >=");
				
				sqlBuilder.append(criteria.getSkypeHistoryNumber());
				sqlBuilder.append(" AND rownum <=");
				// With a history number of 20, this keeps rownum 20 through 40.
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
			else if(AppConfig.getInstance().getDatabaseConfig() instanceof DatabaseConfigLoader2)
			{
				sqlBuilder = new StringBuffer();
				// pageNum is computed over the cross product of both tables, before the join
				// condition in the outer WHERE is applied.
				sqlBuilder.append("SELECT tel_transcript.*,count(tel_transcript.id) as n FROM (SELECT *, ROW_NUMBER() OVER (order by tel_transcript.start_time desc) as pageNum from tel_transcript_log, tel_transcript) as T WHERE ");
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
					sqlBuilder.append("LOWER(tel_transcript_log.message) like LOWER(?))");
				}
				sqlBuilder.append(" AND T.pageNum > ");
				sqlBuilder.append(criteria.getSkypeHistoryNumber());
				sqlBuilder.append(" AND T.pageNum <=");
				sqlBuilder.append(20);
				
				sql2 = sqlBuilder.toString();
			}
				
			dbOp.prepare(sql2);
			
			// For this database type the keyword placeholder sits right after group_id, so it is
			// bound second, before the time bounds. The other types bind it last.
			if(AppConfig.getInstance().getDatabaseConfig() instanceof DatabaseConfigLoader)
			{
				pleaceHolder++;
				dbOp.setString(pleaceHolder, criteria.getGroupId());
				if (bindSwitch.get(4)) {
					pleaceHolder++;
					// Unlike the live-help search, the keyword is bound here as typed, without URL
					// encoding.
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
				dbOp.setString(pleaceHolder, criteria.getGroupId());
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
					// Bound last, to match the keyword filter appended last in the query text.
					dbOp.setString(pleaceHolder, "%" + criteria.getSearchKeyWords()
							+ "%");
				}
			}
			
			ResultSet rs = dbOp.executeQuery();
			while (rs.next()) {
				// The transcript id comes from transcript_id, not from the table's id column.
				String id = rs.getString("transcript_id");
				String parentSessionId = "";
				String visitorName = rs.getString("to_username");
				String visitorNick = visitorName;

				String visitorCountry = rs.getString("country");
				String visitorIp = "";
				String visitorProfile = "";
				long waitTime = rs.getLong("wait_time");
				long startTime = rs.getLong("start_time");
				long endTime = rs.getLong("end_time");
				// the call is counted from the moment the caller started waiting
				long requestTime = startTime - waitTime;
				// Fields that tel rows do not carry are filled with empty strings or 0 rather than
				// left null.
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
				// Marks the record as coming from the tel source instead of the live-help table.
				ts.setSkypeMode(true);
				ts.setGroupId(criteria.getGroupId());
				ts.setId(id);
				ts.setParentSessionId(parentSessionId);
				ts.setVisitorName(visitorName);
				ts.setVisitorNick(visitorNick);
				ts.setVisitorCountry(visitorCountry);
				ts.setVisitorIp(visitorIp);
				ts.setVisitorProfile(visitorProfile);
				// The start shown is when the caller began waiting, and the pick-up is the call
				// start. For a start_time of 1000 and a wait_time of 300, the start is 700 and the
				// pick-up is 1000.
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
				ts.setTranscriptNum(transcriptNum);
				ts.setQuestion(question);
				ts.setStaffResponseTimes(staffResponseTimes);
				ts.setStaffResponseTotalUsedTime(staffResponseTotalUsedTime);
				ts.setTranscriptSearchCondition(criteria);
				ts.setCustomerProfile(customerProfile);
				transcripts.add(ts);
			}
		} catch (Exception e1) {
			// Clearing here also drops any live-help rows found earlier, so a tel failure returns
			// an empty result.
			logger.error("search V52 Skype error: " + e1.toString());
			transcripts.clear();
		}finally {
			dbOp.close();
		}

		// Each source was paged and ordered on its own, so the merged list is re-sorted into one
		// order.
		Collections.sort(transcripts, new TranscriptStartComparator(this));
		return (Transcript[]) transcripts
		.toArray(new Transcript[0]);
	}
}
