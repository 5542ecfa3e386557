package unnamed;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

import org.apache.log4j.Logger;

import com.alsara.jchat.AppConfig;

// Data access for group settings, advertisement records and the visitor statistics reports.
public class LiveHelpDao extends ChatEventAdapter {
  /**
   * Writes a group's settings from the setting message into its group_setting row. Returns true
   * only if a row with that group_id was updated. A missing required child or attribute, or a
   * number that fails Integer.parseInt, ends in the catch, is logged and returns false.
   */
  @Override
  public final boolean onMessage(final int group, final Message setting) {
    boolean result = false;
    DbOperator dbo = new DbOperator(connection);

    try {
      String admin_email = setting.getChild("admin-email").getValue();
      String log_email = "";

      // log-email is an optional attribute. Without it an empty string is stored.
      if (setting.getChild("admin-email").getAttribute("log-email") != null) {
        log_email = setting.getChild("admin-email").getAttribute("log-email").getValue();
      }

      // Any value other than "on", in any case, is stored as false.
      boolean enable_guest_login = setting.getChild("enable-guest-login").getValue().equalsIgnoreCase("on");
      String integrated_other_database = setting.getChild("integrated-other-database").getValue();
      String auth_url = setting.getChild("auth-url").getValue();
      int kick_ban_timeout = Integer.parseInt(setting.getChild("kick-ban-timeout").getValue());
      String livestatus_file = setting.getChild("live-status-file").getValue();
      String livestatus_charset = "utf-8";

      // char-set is optional and defaults to utf-8.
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
      // Only the exact string "1" enables the advertisement display. "On" or "true" count as off.
      boolean display = ad.getAttribute("display").getValue().equals("1");

      String forget_password_url = setting.getChild("forget-password-url").getValue();
      boolean default_guest_login = setting.getChild("default-guest-login").getValue().equalsIgnoreCase("On");

      boolean enable_client_video_invitation = false;

      // This child is optional. If it is absent, client video invitation is off.
      if (setting.getChild("enable-client-video-invitation") != null) {
        enable_client_video_invitation = setting.getChild("enable-client-video-invitation").getValue()
          .equalsIgnoreCase("On");
      }

      Message message_file_transfer_remove = setting.getChild("file-transfer");

      Message message_rate = null;
      FileTransferSettings file_transfer_settings = null;

      // Without a file-transfer child the default FileTransferSettings are stored. With one, all
      // six attributes must be present and max must parse as an int.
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

      // Without a Rate child the default LimitedText is stored. With one, e, email and score must
      // all be present.
      if (setting.getChild("Rate") != null) {
        limited_text = new LimitedText(setting.getChild("Rate").getAttribute("e").getValue().equals("1"),
            setting.getChild("Rate").getAttribute("email").getValue(),
            Integer.parseInt(setting.getChild("Rate").getAttribute("score").getValue()));
      } else {
        limited_text = new LimitedText();
      }

      String sql = null;

      // Only in mode 3 the group's time zone is stored as well
      if (AppConfig.getInstance().getConfig().getMode() == 3) {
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

      // Placeholders are bound strictly in the column order of the chosen statement, so any column
      // added to or moved in either SQL string needs the same change in its binding branch below.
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

      // The two branches differ only in the timezone value bound here. In mode 3 group is bound to
      // placeholder 33, otherwise to 32.
      if (AppConfig.getInstance().getConfig().getMode() == 3) {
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
        dbo.setInt(x++, file_transfer_settings.getPermissions());
        dbo.setBoolean(x++, file_transfer_settings.isEnabled());
        dbo.setBoolean(x++, enable_client_video_invitation);
        dbo.setBoolean(x++, limited_text.isEnabled());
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
        dbo.setInt(x++, file_transfer_settings.getPermissions());
        dbo.setBoolean(x++, file_transfer_settings.isEnabled());
        dbo.setBoolean(x++, enable_client_video_invitation);
        dbo.setBoolean(x++, limited_text.isEnabled());
        dbo.setInt(x++, limited_text.getMaxLength());
        dbo.setString(x++, limited_text.getText());
        dbo.setString(x++, livestatus_charset);
        dbo.setString(x++, log_email);
        dbo.setInt(x++, group);
      }

      result = dbo.executeUpdate() > 0;
    } catch (Exception e) {
      logger.error("Update Group Setting Error: " + e);
    } finally {
      dbo.close();
    }

    return result;
  }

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

  @Override
  public final boolean onPairCount(final int group, final int status) {
    boolean flag = false;
    DbOperator dbo = new DbOperator(connection);

    try {
      dbo.prepare("UPDATE livehelp_group SET status=? WHERE id=? ");
      dbo.setInt(1, status);
      dbo.setInt(2, group);
      flag = dbo.executeUpdate() > 0;

      // The in-memory group is told of the new status only after the database accepted it, so the
      // two stay in step. A failed or zero-row update leaves the group untouched.
      if (flag) {
        this.getGroup().onFlagG(status);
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
    int ad_id = 0;
    DbOperator dbo = new DbOperator(connection);

    try {

      dbo.prepare("UPDATE advertisement SET duration=?,message=?,type=?,link=?,sequence=? WHERE id=? AND group_id=?");
      dbo.setInt(1, b.getDuration());
      dbo.setString(2, b.getMsg());
      dbo.setInt(3, b.getType());
      dbo.setString(4, b.getLink());
      dbo.setInt(5, b.getSeq());
      // The row is matched by both the item's own id and the group id, so an item from another
      // group updates nothing and returns 0.
      dbo.setInt(6, b.getId());
      dbo.setInt(7, id);
      ad_id = dbo.executeUpdate();
    } catch (Exception e) {
      logger.error("Add AD Error: " + e);
      ad_id = -1;
    } finally {
      dbo.close();
    }

    return ad_id;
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
      dbo.setInt(7, 1);
      dbo.executeUpdate();

      // The new id is taken as the highest id in the whole advertisement table, with no group
      // filter. It must run after the insert on this same operator.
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

      // Bits 0 and 1 report whether the range builder added the start and end conditions. A bound
      // is bound only when its condition exists in the SQL.
      if (bits.get(0)) {
        dbo.setLong(2, start);
      }

      if (bits.get(1)) {
        dbo.setLong(3, end);
      }

      ResultSet rs = dbo.executeQuery();
      int i = 0;

      // Rows beyond the first 10 are never read.
      while (rs.next() && (i < 10)) {
        CountryStat item = new CountryStat();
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
        dbo.setLong(3, end);
      }

      ResultSet rs = dbo.executeQuery();
      int i = 0;

      while (rs.next() && (i < 9)) {
        BrowserStat item = new BrowserStat();
        String s = rs.getString("browser_type");

        // The counter rises before the empty check, so empty names use up one of the 9 slots and
        // the list can be shorter than 9. A null name throws and ends the loop through the catch.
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
        dbo.setLong(3, end);
      }

      ResultSet rs = dbo.executeQuery();
      int i = 0;

      while (rs.next() && (i < 9)) {
        OsStat item = new OsStat();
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
        dbo.setLong(3, end);
      }

      ResultSet rs = dbo.executeQuery();
      int i = 0;

      while (rs.next() && (i < 11)) {
        ResolutionStat item = new ResolutionStat();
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
        dbo.setLong(3, end);
      }

      ResultSet rs = dbo.executeQuery();
      int i = 0;

      while (rs.next() && (i < 11)) {
        RefUrlStat item = new RefUrlStat();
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
        dbo.setLong(3, end);
      }

      ResultSet rs = dbo.executeQuery();
      int i = 0;

      while (rs.next() && (i < 11)) {
        KeywordStat item = new KeywordStat();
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
        dbo.setLong(3, end);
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

  private static final Logger logger = Logger.getLogger(LiveHelpDao.class);
  private ProxoolConnector connection;
}
