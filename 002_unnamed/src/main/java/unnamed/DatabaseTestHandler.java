/*
 * Lets a staff client check whether a database setup for its group can be reached. Types NONE and
 * URL succeed without any test. For mysql, oracle, common and odbc, the code picks a PoolConfig
 * subclass and binds it to the group's matching file under etc/database. It then loads that
 * config, builds a pool through DbPoolFactory and asks the pool to test the connection. Any
 * exception along that path counts as failure. The reply is the cloned request with attribute r
 * set to 0 on success and 1 on failure.
 */
package unnamed;

import java.util.Random;

import org.apache.log4j.Logger;

import com.alsara.jchat.AppConfig;

public class DatabaseTestHandler extends AbstractClientMessageHandler {
  static {
    Logger.getLogger(DatabaseTestHandler.class);
  }

  @Override
  public final void handle(ClientSession session, Object message) {
    Message request = (Message)message;
    ChatClient staff = findUser(session, message);
    if (null == staff)
      return;

    if (!staff.isStaff())
      return;

    if (AppConfig.getPathConfig() instanceof PolicyRequestHandler) {
      if (!AppConfig.isReservedName(staff.getUserId()))
        return;
    }
    
    ChatService cg = staff.getGroupRef();

    String type = request.getAttribute("type").getValue();
    boolean result = false;
    if (type.equalsIgnoreCase("NONE")) {
      result = true;
    }
    else if (type.equalsIgnoreCase("URL")) {
      result = true;
    }
    else {
      PoolConfig config = null;
      if (type.equalsIgnoreCase("mysql")) {
        config = new DatabaseConfigLoader3();
        config.setConfigFile("etc" + AppConfig.fileSeparator + "database" + AppConfig.fileSeparator + cg.getGroupName() + "_Mysql.xml");
      }
      else if (type.equalsIgnoreCase("oracle")) {
        config = new OracleDbConfig();
        config.setConfigFile("etc" + AppConfig.fileSeparator + "database" + AppConfig.fileSeparator + cg.getGroupName() + "_Oracle.xml");
      }
      else if (type.equalsIgnoreCase("common")) {
        // For common and odbc, the group's count is set before the config is built, to 3 and 5
        // respectively; mysql and oracle leave it unchanged.
        cg.setCount(3);
        config = new JdbcAuthConfig();
        config.setConfigFile("etc" + AppConfig.fileSeparator + "database" + AppConfig.fileSeparator + cg.getGroupName() + "_CommonDB.xml");
      }
      else if (type.equalsIgnoreCase("odbc")) {
        cg.setCount(5);
        config = new OdbcDbConfig();
        config.setConfigFile("etc" + AppConfig.fileSeparator + "database" + AppConfig.fileSeparator + cg.getGroupName() + "_ODBC.xml");
      }
      Random r = new Random();
      try {
        // A random suffix gives each test its own root path, e.g. livehelp_-1045. An unknown type
        // leaves config null, and the test fails.
        config.setRootPath("livehelp_" + r.nextInt());
        config.loadConfig();

        ProxoolConnector pc = DbPoolFactory.createPool(config);
        result = pc.testConnection();
      }
      catch (Exception e) {
        result = false;
      }
    }

    Message response = (Message)request.clone();
    // For example, a mysql test whose pool reports a working connection sends r="0", while a
    // thrown exception sends r="1".
    response.putAttribute("r", String.valueOf(result ? 0 : 1));
    staff.getConnection().send(response);
  }
}
