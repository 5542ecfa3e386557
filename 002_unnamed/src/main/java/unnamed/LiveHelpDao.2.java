package unnamed;
import com.alsara.jchat.AppConfig;
import com.alsara.jchat.metadata.Transcript;
import com.alsara.jchat.metadata.TranscriptSearchCondition;

import java.net.URLEncoder;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

/**
 * Stores and reads transcripts and departments through DbOperator on the Proxool connection. No
 * method throws: errors are logged and the method returns 0, an empty array or false. Each call
 * opens its own DbOperator and closes it in finally.
 */
public class LiveHelpDao extends ChatEventAdapter {
  private static final Logger logger = Logger.getLogger(LiveHelpDao.class);

  private ProxoolConnector connection;

  @Override
  public final int countTranscripts(TranscriptSearchCondition transcriptSearchCondition) {
    int number = 0;
    DbOperator dbOperator = new DbOperator(this.connection);
    try {
      int i = 0;
      // The bit set records which optional placeholders were appended, so the binding pass below
      // adds values in the same order. Bits 6 to 8 are always set together because the keyword
      // filter uses three placeholders for one value.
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

      // An empty string turns a filter off. A null value throws here, is logged, and leaves the
      // result at 0.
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

      dbOperator.prepare(stringBuffer.toString());

      // Parameter indexes start at 1 and i counts placeholders. The three fixed filters always
      // take 1 to 3, so with only the country and staff filters set, country binds at 4 and staff
      // at 5.
      i++; dbOperator.setString(i, transcriptSearchCondition.getGroupId());
      i++; dbOperator.setLong(i, transcriptSearchCondition.getBeginDate());
      i++; dbOperator.setLong(i, transcriptSearchCondition.getEndDate());

      bitSet.get(0);

      if (bitSet.get(1)) {
        // The bound value is getVisitorNick() wrapped in %, so "bob" becomes "%bob%" and matches
        // anywhere in visitor_nick.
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
      // The keywords are URL-encoded as UTF-8 before the % wrapping, so "a b" binds as "%a+b%".
      // The same pattern is bound to question, plain and remark.
      if (bitSet.get(6)) {
        i++; dbOperator.setString(i, new StringBuilder("%").append(URLEncoder.encode(transcriptSearchCondition.getSearchKeyWords(), "utf-8")).append("%").toString());
      }
      if (bitSet.get(7)) {
        i++; dbOperator.setString(i, new StringBuilder("%").append(URLEncoder.encode(transcriptSearchCondition.getSearchKeyWords(), "utf-8")).append("%").toString());
      }
      if (bitSet.get(8)) {
        i++; dbOperator.setString(i, new StringBuilder("%").append(URLEncoder.encode(transcriptSearchCondition.getSearchKeyWords(), "utf-8")).append("%").toString());
      }

      ResultSet resultSet = dbOperator.executeQuery();

      // count(*) returns one row; the loop keeps the last value read.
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

  @Override
  public final Transcript[] searchTranscripts(TranscriptSearchCondition transcriptSearchCondition) {
    ArrayList transcriptList = new ArrayList();
    DbOperator dbOperator = new DbOperator(this.connection);
    try {
      int i = 0;
      BitSet bitSet = new BitSet();
      StringBuffer stringBuffer = new StringBuffer();

      // The paging syntax depends on the configured database
      if ((AppConfig.getInstance().getConfigLoader() instanceof MysqlConfigLoader)) {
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

        // MySQL's LIMIT a,b skips a rows and then returns at most b rows. The start and end row
        // numbers are appended as a and b. For example, start 0 and end 20 give the 20 newest
        // matches.
        stringBuffer.append(" order by start_time desc LIMIT ");
        // The row numbers are appended as literal text, not placeholders, so the binding indexes
        // below cover only the filter values.
        stringBuffer.append(transcriptSearchCondition.getStartRowNumber());
        stringBuffer.append(",");
        stringBuffer.append(transcriptSearchCondition.getEndRowNumber());
      } else if ((AppConfig.getInstance().getConfigLoader() instanceof DatabaseConfigLoader)) {
        // The filtered rows are numbered in a subquery, and the outer query keeps rownum between
        // the bounds, inclusive at both ends. For example, start 1 and end 20 give 20 rows.
        stringBuffer.append("SELECT * FROM (");
        stringBuffer.append("SELECT ");
        stringBuffer.append("ROW_NUMBER() OVER() AS rownum,transcript.*");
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

        stringBuffer.append(" ) AS tmp WHERE rownum >=");
        stringBuffer.append(transcriptSearchCondition.getStartRowNumber());
        stringBuffer.append(" AND rownum <=");
        stringBuffer.append(transcriptSearchCondition.getEndRowNumber());
      } else if ((AppConfig.getInstance().getConfigLoader() instanceof SqlServerConfigLoader)) {
        // Here ROW_NUMBER runs over the whole transcript table ordered by start_time desc, and the
        // filters apply to the outer result T. The start bound is exclusive and the end bound
        // inclusive, so start 0 and end 20 select pageNum 1 to 20.
        stringBuffer = new StringBuffer();

        // A new buffer is created here, so this branch starts from empty text like the others.
        stringBuffer.append("SELECT * FROM (SELECT *, ROW_NUMBER() OVER (order by start_time desc) as pageNum from transcript) as T WHERE ");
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

        stringBuffer.append(" AND T.pageNum > ");
        stringBuffer.append(transcriptSearchCondition.getStartRowNumber());
        stringBuffer.append(" AND T.pageNum <=");
        stringBuffer.append(transcriptSearchCondition.getEndRowNumber());
      }

      dbOperator.prepare(stringBuffer.toString());

      // Binding must follow the placeholder order above: the three fixed filters first, then the
      // optional ones by bit number.
      i++; dbOperator.setString(i, transcriptSearchCondition.getGroupId());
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
        i++; dbOperator.setString(i, new StringBuilder("%").append(URLEncoder.encode(transcriptSearchCondition.getSearchKeyWords(), "utf-8")).append("%").toString());
      }
      if (bitSet.get(7)) {
        i++; dbOperator.setString(i, new StringBuilder("%").append(URLEncoder.encode(transcriptSearchCondition.getSearchKeyWords(), "utf-8")).append("%").toString());
      }
      if (bitSet.get(8)) {
        i++; dbOperator.setString(i, new StringBuilder("%").append(URLEncoder.encode(transcriptSearchCondition.getSearchKeyWords(), "utf-8")).append("%").toString());
      }

      ResultSet resultSet = dbOperator.executeQuery();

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

        // The group id is taken from the search condition, not read from the row; every row
        // matched group_id=? anyway.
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
        // Each transcript keeps a reference to the condition that found it.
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
      // Rows added before the error are dropped, so a partial page is never returned.
      transcriptList.clear();
    } finally {
      dbOperator.close();
    }
    // Passing a zero-length Transcript array makes toArray return a correctly typed Transcript[].
    Transcript[] transcripts = new Transcript[0];
    transcripts = (Transcript[])transcriptList.toArray(transcripts);
    return transcripts;
  }

  @Override
  public final boolean onTranscript(Transcript transcript) {
    DbOperator dbOperator = new DbOperator(this.connection);
    int i = 0;
    boolean bool = false;
    try {
      dbOperator.prepare("insert into transcript(id,group_id,parent_session_id,visitor_name,visitor_nick,visitor_country,visitor_ip,visitor_profile,start_time,pick_up_time,end_time,department_name,staff_name,remark,refer_url,plain,browser_type,display_resoultion,rate,transcript_num,question,staff_response_times,staff_response_total_used_time,visitor_uuid,customer_profile,ref_url,keyword,search_engine,logout_type) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");

      i++; dbOperator.setString(i, transcript.getId());
      i++; dbOperator.setString(i, transcript.getGroupId());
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
      StringTokenizer stringTokenizer = new StringTokenizer(transcript.getVisitorUUID(), "'");
      // For example, "abc'def" stores "abc". Leading quotes are skipped, so "'abc" also stores
      // "abc". An empty or all-quote UUID has no token, and a null UUID fails in the constructor.
      // Either case is caught, and the method returns false.
      i++; dbOperator.setString(i, stringTokenizer.nextToken());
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

  @Override
  public final boolean deleteDepartment(int id) {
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
    if (bool)
      bool = deleteStaffDepartmentsByDepartmentId(id);
    return bool;
  }

  @Override
  public final boolean updateDepartment(int id, String name, boolean saveLog, boolean shareLog, String departmentEmail, boolean visible, boolean displayChatQueue, int logExpireDays, boolean enableSendEmail, String gretting, String awayMessage, boolean memberOnly) {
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
      i++; dbOperator.setInt(i, id);

      bool = dbOperator.executeUpdate() > 0;
    } catch (Exception e) {
      logger.error(new StringBuilder("update department error: ").append(e).toString());
    } finally {
      dbOperator.close();
    }

    return bool;
  }

}
