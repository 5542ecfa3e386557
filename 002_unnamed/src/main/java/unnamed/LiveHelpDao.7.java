package unnamed;
import com.alsara.core.util.EventDispatcher;
import com.alsara.core.util.LogEvent;
import com.alsara.core.util.LoggerAdapter;
import com.alsara.jchat.metadata.TranscriptSearchCondition;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * Each method opens its own DbOperator on the shared connector and closes it in finally. Failures
 * are logged rather than thrown, so callers see 0, an empty list or no write.
 */
public class LiveHelpDao extends ChatEventAdapter
{
  private static final Logger logger = Logger.getLogger(LiveHelpDao.class);

  private ProxoolConnector connection = null;

  /**
   * Counts initiative=0 transcripts for one user and group whose start_time is within the
   * inclusive BETWEEN range. Returns 0 when the query fails.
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
   * Same as countC but for initiative=1.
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

  @Override
  public final int countMatching(TranscriptSearchCondition paramTranscriptSearchCondition)
  {
    int i = 0;
    TranscriptSearchCondition localTranscriptSearchCondition;
    // A condition that is not a KeyWordsHolder throws ClassCastException here, outside the try, so
    // it reaches the caller instead of being logged. The transcript total from countTranscripts is
    // added only when the Skype user is empty.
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
        // With no keywords, the left join keeps transcripts that have no log rows. With keywords,
        // the message filter needs a log row, so the join is inner. Either way the join gives one
        // row per log line, which is why the count is distinct.
        if (localTranscriptSearchCondition.getSearchKeyWords().equals(""))
          localStringBuffer.append(" left ");
        else
          localStringBuffer.append(" inner ");
        localStringBuffer.append(" join tel_transcript_log on tel_transcript_log.transcript_id = tel_transcript.transcript_id");
        localStringBuffer.append(" WHERE ");
        localStringBuffer.append("tel_transcript.group_id=?");
        localStringBuffer.append(" AND ");
        // Both time bounds are exclusive here, unlike the BETWEEN in countC and countD.
        localStringBuffer.append("tel_transcript.start_time>?");
        localStringBuffer.append(" AND ");
        localStringBuffer.append("tel_transcript.start_time<?");
        if (!localTranscriptSearchCondition.getVisitorName().equals(""))
        {
          // These bits record which optional clauses were appended, so the binding below adds
          // exactly one value per placeholder. Bits 1 to 4 decide the binding.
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
      // k tracks the last bound placeholder. The three fixed parameters take indexes 1 to 3, so
      // each optional filter binds at the next free index in the order its clause was appended.
      // For example, with only country and keywords set, country binds to 4 and keywords to 5.
      localDbOperator.prepare(localStringBuffer.toString());
      k++;
      localDbOperator.setInt(1, localTranscriptSearchCondition.getGroupId());
      k++;
      localDbOperator.setLong(2, localTranscriptSearchCondition.getBeginDate());
      k++;
      localDbOperator.setLong(3, localTranscriptSearchCondition.getEndDate());
      localBitSet.get(0);
      if (localBitSet.get(1))
      {
        k++;
        // The visitor clause is always the first optional one, so its value takes index 4
        // directly. The surrounding % signs make it a substring match.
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
    // Returns pages of 20, rounded up. For example, 41 matches gives ceil(2.05) = 3 pages, and 0
    // gives 0. If the query fails, j stays 0 and only the transcript total is paged.
    return (int)Math.ceil((j + i) / 20.0D);
  }

  /**
   * paramInt3 picks both the lookback span and the table. 1 reads the daily table over the last
   * day, 2 the weekly table over 7 days, 3 the monthly table over 30 days, and any other value the
   * yearly table over 365 days. On failure the list is empty or partly filled.
   */
  @Override
  public ArrayList listByIds(int paramInt1, int paramInt2, int paramInt3)
  {
    DbOperator localDbOperator = new DbOperator(this.connection);
    ArrayList localArrayList = new ArrayList();

    long l2 = 0L;

    long l1 = System.currentTimeMillis();
    long l3;
    if (paramInt3 == 1)
    {
      l3 = l1 - 86400000L;
    }
    else if (paramInt3 == 2)
    {
      l3 = l1 - 604800000L;
    }
    else if (paramInt3 == 3)
    {
      // 2592000000 is outside the int range, so the L suffix is required on these millisecond
      // spans: 86400000 is 1 day, 604800000 is 7 days, 2592000000 is 30 days and 31536000000 is
      // 365 days.
      l3 = l1 - 2592000000L;
    }
    else
    {
      l3 = l1 - 31536000000L;
    }
    try
    {
      String str = null;
      if (paramInt3 == 1)
        str = "SELECT user_count,date_time FROM dept_traffic_daily WHERE group_id = ? AND dept_id = ? AND date_time BETWEEN ? AND ? ORDER BY id";
      else if (paramInt3 == 2)
        str = "SELECT user_count,date_time FROM dept_traffic_weekly WHERE group_id = ? AND dept_id = ? AND date_time BETWEEN ? AND ? ORDER BY id";
      else if (paramInt3 == 3)
        str = "SELECT user_count,date_time FROM dept_traffic_monthly WHERE group_id = ? AND dept_id = ? AND date_time BETWEEN ? AND ? ORDER BY id";
      else
        str = "SELECT user_count,date_time FROM dept_traffic_yearly WHERE group_id = ? AND dept_id = ? AND date_time BETWEEN ? AND ? ORDER BY id";

      localDbOperator.prepare(str);
      localDbOperator.setInt(1, paramInt1);
      localDbOperator.setInt(2, paramInt2);
      localDbOperator.setLong(3, l3);
      localDbOperator.setLong(4, l1);

      ResultSet localResultSet = localDbOperator.executeQuery();

      while (localResultSet.next())
      {
        LongValueHolder localLongValueHolder = new LongValueHolder();
        // paramInt2 is already bound, so reusing it for user_count does not change the query. Rows
        // with a zero count are left out of the result.
        if ((paramInt2 = localResultSet.getInt("user_count")) != 0)
        {
          localLongValueHolder.setTime(localResultSet.getLong("date_time"));
          localLongValueHolder.setValue(paramInt2);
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

  @Override
  public final void onCallback(MessageBatch paramMessageBatch)
  {
    DbOperator localDbOperator = new DbOperator(this.connection);
    try
    {
      // The getters map onto the columns in order. getId goes to group_id and getName to
      // transcript_id, which is the key onCallbackB later uses. A null timestamp or owner id fails
      // on unboxing and is only logged.
      localDbOperator.prepare("insert into tel_transcript(group_id,transcript_id,from_username,to_username,country,city,timezone,start_time,end_time,type,initiative,wait_time) values(?,?,?,?,?,?,?,?,?,?,?,?)");

      localDbOperator.setLong(1, paramMessageBatch.getId());
      localDbOperator.setString(2, paramMessageBatch.getName());
      localDbOperator.setString(3, paramMessageBatch.getLabel());
      localDbOperator.setString(4, paramMessageBatch.getHost());
      localDbOperator.setString(5, paramMessageBatch.getPath());
      localDbOperator.setString(6, paramMessageBatch.getNote());
      localDbOperator.setString(7, paramMessageBatch.getCode());
      localDbOperator.setLong(8, paramMessageBatch.getTimestamp().longValue());
      localDbOperator.setLong(9, paramMessageBatch.getOwnerId().longValue());
      localDbOperator.setInt(10, paramMessageBatch.getCount());
      localDbOperator.setBoolean(11, paramMessageBatch.isEnabled());
      localDbOperator.setInt(12, paramMessageBatch.getSize());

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
        // A failure on any record leaves the loop. The update below still runs, so
        // transcript_count holds only the rows written before that failure.
        Object localObject = (TcRecord)localIterator.next();
        String str = "insert into tel_transcript_log (transcript_id,start_time,username,message,is_operator) values(?,?,?,?,?)";

        localDbOperator.prepare(str);

        localDbOperator.setString(1, paramMessageBatch.getName());
        localDbOperator.setLong(2, ((TcRecord)localObject).getStartTime());
        localDbOperator.setString(3, ((TcRecord)localObject).getUsername());
        localDbOperator.setString(4, ((TcRecord)localObject).getMessage());
        localDbOperator.setBoolean(5, ((TcRecord)localObject).isOp());
        localDbOperator.executeUpdate();
        i++;
      }
    }
    catch (Exception localException1)
    {
      logger.error("Insert into tel_transcript_log error: " + localException1);
    }
    try
    {
      // end_time is taken from getOwnerId, the same getter onCallback writes into end_time.
      // transcript_id is getName, the key the log rows above were written under.
      String str = "UPDATE tel_transcript SET end_time=?,transcript_count=? where transcript_id=?";

      localDbOperator.prepare(str);
      localDbOperator.setLong(1, paramMessageBatch.getOwnerId().longValue());
      localDbOperator.setInt(2, i);

      localDbOperator.setString(3, paramMessageBatch.getName());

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
      // The stored user count is the number of clients in the room when called.
      localDbOperator.setInt(3, paramRoom.getClients().length);
      localDbOperator.setLong(4, paramLong);
      // This is insert-then-update. Any insert failure falls back to updating the row with the
      // same group, department and timestamp. If that update also fails, the outer catch reports
      // it.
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
      // Level 2 is passed through to the dispatched LogEvent unchanged.
      EventDispatcher.getInstance().dispatch(new LogEvent(new LoggerAdapter(logger), "add dept traffic daily error: " + localException1, 2));
    }
    finally
    {
      localDbOperator.close();
    }
  }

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
      // Sums daily samples in the two hours before paramLong, with the end excluded. The sum is
      // divided by 24 and rounded up, so a sum of 50 stores ceil(2.08) = 3 in the monthly table.
      localDbOperator.setLong(3, paramLong - 7200000L);
      localDbOperator.setLong(4, paramLong);

      ResultSet localResultSet = localDbOperator.executeQuery();
      int i = 0;
      // JDBC's getInt returns 0 for a SQL NULL sum. An empty window therefore gives 0, and nothing
      // is written.
      if (localResultSet.next())
        i = (int)Math.ceil(localResultSet.getInt(1) / 24.0D);
      // Only a positive average is written, so windows with no traffic leave no row.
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
      // Covers the 30 minutes (1800000 ms) before paramLong, divided by 6 and rounded up. A sum of
      // 13 stores 3 in the weekly table.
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
      // Covers the day before paramLong, divided by 288 and rounded up. A sum of 289 stores 2 in
      // the yearly table.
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
}
