/*
 * Answers a staff client's request for a group's database settings by sending back the group's XML
 * configuration file as a message. The request's type attribute picks one of four file suffixes,
 * and the file sits under etc/database, named after the staff member's group. If the group file is
 * missing, it is first created by copying the matching default file. The parsed document is turned
 * into a message by the shared cache and added as a child to a clone of the request, which goes
 * back over the staff connection.
 */
package unnamed;

import java.io.File;

import org.apache.log4j.Logger;
import org.jdom.Document;

import com.alsara.core.util.FileUtil;
import com.alsara.core.util.XmlUtil;
import com.alsara.jchat.AppConfig;

public class DatabaseConfigHandler extends AbstractClientMessageHandler {
  static {
    Logger.getLogger(DatabaseConfigHandler.class);
  }

  @Override
  public final void handle(ClientSession session, Object message) {
    Message request = (Message)message;
    ChatClient staff = findUser(session, message);
    if (staff == null)
      return;
    if (!staff.isStaff())
      return;
    
    // When the path configuration is a PolicyRequestHandler, only staff whose user id passes
    // AppConfig.isReservedName get an answer; the others get no reply at all.
    if (AppConfig.getPathConfig() instanceof PolicyRequestHandler) {
      if (!AppConfig.isReservedName(staff.getUserId()))
        return;
    }
    
    String type = request.getAttribute("type").getValue();
    ChatService cg = staff.getGroupRef();
    String path = "";
    String defaultPath = "";
    // Matching ignores case. For example, type MySQL in group sales gives
    // etc/database/sales_Mysql.xml, with default etc/database/default_Mysql.xml, where / stands
    // for the platform separator.
    if (type.equalsIgnoreCase("mysql")) {
      path = "etc" + AppConfig.fileSeparator + "database" + AppConfig.fileSeparator + cg.getGroupName() + "_Mysql.xml";
      defaultPath = "etc" + AppConfig.fileSeparator + "database" + AppConfig.fileSeparator + "default" + "_Mysql.xml";
    }
    else if (type.equalsIgnoreCase("oracle")) {
      path = "etc" + AppConfig.fileSeparator + "database" + AppConfig.fileSeparator + cg.getGroupName() + "_Oracle.xml";
      defaultPath = "etc" + AppConfig.fileSeparator + "database" + AppConfig.fileSeparator + "default" + "_Oracle.xml";
    }
    else if (type.equalsIgnoreCase("common")) {
      path = "etc" + AppConfig.fileSeparator + "database" + AppConfig.fileSeparator + cg.getGroupName() + "_CommonDB.xml";
      defaultPath = "etc" + AppConfig.fileSeparator + "database" + AppConfig.fileSeparator + "default" + "_CommonDB.xml";
    }
    else if (type.equalsIgnoreCase("odbc")) {
      path = "etc" + AppConfig.fileSeparator + "database" + AppConfig.fileSeparator + cg.getGroupName() + "_ODBC.xml";
      defaultPath = "etc" + AppConfig.fileSeparator + "database" + AppConfig.fileSeparator + "default" + "_ODBC.xml";
    }

    Message response = (Message)request.clone();
    File file = new File(path);
    Document doc = null;
    // Only the first request for a group and type makes the copy; after that, the group's own file
    // is read as it is.
    if (file.exists())
      doc = XmlUtil.read(file);
    else {
      // 如果文件不存在, 先复制
      FileUtil.copy(defaultPath, path);
      doc = XmlUtil.read(new File(path));
    }

    response.addChild(Services.getInstance().getCache().documentToMessage(doc));

    staff.getConnection().send(response);
  }
}
