/*
 * Sets up per-group file logging with log4j. The constructor makes sure the group's data
 * directory, its logs subdirectory and an html directory exist and are readable and writable. It
 * then deletes files in the group directory whose names start with room_. configureGroupLog builds
 * a log4j XML configuration in memory, parses it and applies it, attaching a daily rolling
 * access.log appender at DEBUG level to the logger named after the group. freeGroupLog removes
 * every appender from that logger. checkDataPaths checks the global data and admin log paths in
 * the same way.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;
import org.w3c.dom.Document;

import com.alsara.core.util.HtmlEscaper;
import com.alsara.jchat.AppConfig;

public class LogAppenderConfig {
  private String logDir;
  private String groupLogDir;
  private static Logger LOG = Logger.getLogger(LogAppenderConfig.class);
  private ChatService owner;

  public LogAppenderConfig(ChatService groupToLog) {
    owner = groupToLog;
    groupLogDir = AppConfig.dataPath + AppConfig.fileSeparator + owner.getGroupName();
    checkDirectory(groupLogDir);
    logDir = groupLogDir + AppConfig.fileSeparator + "logs";
    checkDirectory(logDir);

    checkDirectory("html");

    File groupDir = new File(groupLogDir);
    File[] files = groupDir.listFiles();
    // files is null when the group directory could not be made or read
    for (int i = 0; files != null && i < files.length; i++) {
      String logName = files[i].getName();

      //remove the leftover room files
      int s = logName.lastIndexOf("room_");
      // lastIndexOf returns 0 only when the last occurrence of room_ is at the very start. So
      // room_a is deleted, while room_x_room_y and xroom_a are kept.
      if (s == 0) {
        files[i].delete();
      }
    }

  }

  public static boolean checkDataPaths() {
    if (!checkDirectory(AppConfig.dataPath)) {
      return false;
    }
    if (!checkDirectory(AppConfig.adminLogsPath))
      return false;
    return true;
  }

  /**
   * Returns true for an existing path that is both readable and writable, or for a path that
   * mkdirs manages to create. Otherwise it logs which check failed and returns false.
   */
  private static boolean checkDirectory(String dir) {
    File LogParent = new File(dir);
    if (LogParent.exists()) {
      boolean read = LogParent.canRead();
      boolean write = LogParent.canWrite();
      // Both flags are tested first so that a path lacking both rights gets one combined message
      // instead of only the read message.
      if (!read && !write) {
        LOG.error("Data path: " + dir + " can't read and write");
        return false;
      }
      if (!read) {
        LOG.error("Data path: " + dir + " can't read");
        return false;
      }
      if (!write) {
        LOG.error("Data path: " + dir + " can't write");
        return false;
      }
    }
    else {
      // mkdirs also creates any missing parent directories and returns false if the full path
      // could not be made.
      if (!LogParent.mkdirs()) {
        LOG.error("Data path: " + dir + " can't create");
        return false;
      }
    }
    return true;
  }

  public final boolean configureGroupLog() {
    try {
      // parameter
      // escaped for the XML below; the parsed names are the group's own
      String groupName = HtmlEscaper.escape(owner.getGroupName());

      // For group Sales, this gives logger SalesGroup and appender SalesGroupAppender.
      String log = groupName + "Group";
      String appenderName = groupName + "GroupAppender";

      String appenderClass = "org.apache.log4j.DailyRollingFileAppender";

      String layoutClass = "org.apache.log4j.PatternLayout";
      String key = "ConversionPattern";
      // Prints a 12-hour timestamp with milliseconds, an AM/PM marker and the time zone, followed
      // by the message and a line break.
      String value = "%d{yyyy-MM-dd hh:mm:ss,SSS a z} - %m%n";

      String logFile = logDir + AppConfig.fileSeparator + "access.log";
      String datePatternKey = "DatePattern";
      // DailyRollingFileAppender rolls the file each day and appends a dot plus the date in
      // yyyy-MM-dd form to the rolled file's name.
      String datePatternValue = "'.'yyyy-MM-dd";

      String levelValue = "DEBUG";

      // use forward slashes in the file path
      if (logFile.length() > 0) {
        // Backslashes become forward slashes, and the path is escaped because it goes inside an
        // XML attribute value.
        logFile = HtmlEscaper.escape(logFile.replace('\\', '/'));
      }

      // build config
      DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
      DocumentBuilder builder = domFactory.newDocumentBuilder();

      // config xml header
      StringBuffer sbConfig = new StringBuffer();
      sbConfig.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
      sbConfig.append("<log4j:configuration xmlns:log4j=\"http://jakarta.apache.org/log4j/\">");

      // appender
      sbConfig.append("<appender name=\"" + appenderName + "\" class=\"" + appenderClass + "\">");

      // layout
      sbConfig.append("<layout class=\"" + layoutClass + "\">");
      if (key.length() > 0)
        sbConfig.append("<param name=\"" + key + "\" value=\"" + value + "\"/>");
      sbConfig.append("</layout>");

      // logfile parameter
      if (logFile.length() > 0) {
        sbConfig.append("<param name=\"File\" value=\"" + logFile + "\"/>");
        sbConfig.append("<param name=\"" + datePatternKey + "\" value=\"" + datePatternValue + "\"/>");
      }

      // end appender
      sbConfig.append("</appender>");

      // logger
      sbConfig.append("<logger name=\"" + log + "\">");
      sbConfig.append("<level value=\"" + levelValue + "\"/>");
      sbConfig.append("<appender-ref ref=\"" + appenderName + "\"/>");
      sbConfig.append("</logger>");

      sbConfig.append("</log4j:configuration>");

      // doc
      Document doc = builder.parse(new ByteArrayInputStream(sbConfig.toString().getBytes("UTF-8")));

      // config
      DOMConfigurator.configure(doc.getDocumentElement());

      return true;
    }
    catch (Exception e) {
      return false;
    }
  }

  public final void freeGroupLog() {
    try {
      String groupName = owner.getGroupName();
      String log = groupName + "Group";
      Logger logger = Logger.getLogger(log);
      // Uses the unescaped group name to form the same logger name that configureGroupLog set up.
      logger.removeAllAppenders();
    }
    catch (Exception e) {
      LOG.error("free group log error: " + e);
    }
  }
}
