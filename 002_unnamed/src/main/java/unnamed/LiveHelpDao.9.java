package unnamed;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

import com.alsara.jchat.AppConfig;

public class LiveHelpDao
    extends ChatEventAdapter {
  private static final Logger logger = Logger.getLogger(LiveHelpDao.class);
  private ConnectionSource connection;


  /**
   * 列出指定会话的全部消息记录
   */
  @Override
  public final List listByName(String transcript_id) {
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
        // JDBC getLong and getBoolean return 0 and false for SQL NULL, so these boxed values are
        // never null.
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
    // On failure the list is still returned, holding whatever rows were read before the error,
    // possibly none.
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
      boolean usingMysql = false;
      boolean usingDerby = false;
      StringBuffer buffer = new StringBuffer();
      String qry = "";


      // Only these two config types select a query dialect.
      if (AppConfig.getInstance().getConfig() instanceof DatabaseConfigLoader3) {
        usingMysql = true;
      }else if(AppConfig.getInstance().getConfig() instanceof DerbyDatabaseConfig){
        usingDerby = true;
      }

      // MySQL 用 LIMIT 分页
      if (usingMysql) {
        buffer.
            append(
                "SELECT transcript_id,visitor_name,visitor_nick,staff_name,login_time,logout_time,type,ip,country,department FROM visitor_access_log2 WHERE group_id =? AND login_time >? AND login_time<? ");
        // The threshold goes into the SQL text as a number rather than a bound value. With 60,
        // only visits whose logout_time exceeds login_time by more than 60 are kept. The Derby and
        // count queries repeat this filter so the totals match the page.
        buffer.append(" AND login_time +").append(String.valueOf(
            threashold)).append(" <logout_time ");
        // When onlyOwn is set, rows with an empty staff_name also match. Staff names are compared
        // case-insensitively.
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
        // Page counts from 0, so the offset is page*20. For example, page 2 gives LIMIT 40,20,
        // which is rows 41 to 60.
        buffer.append(" LIMIT ");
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
        // This keeps the same window as the MySQL branch: page 2 keeps rownum 41 to 60.
        buffer.append(" ) AS tmp WHERE rownum >");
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

      // Placeholders 1 to 4 are always group, from date, to date and staff name, and type is the
      // 5th only when searchType is nonzero. All three query builders must append their conditions
      // in this order, or the bindings shift.
      if (searchType != 0) {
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
      // The total ignores paging, so tt counts matches across all pages. The count helper yields 0
      // on error, so a successful page can still carry tt="0".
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

    // This line is reached only after an exception, so callers get null rather than an empty
    // message.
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

      // COUNT(*) yields a single row; an empty result is treated as zero.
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
