package unnamed;

import com.alsara.jchat.AppConfig;
import com.alsara.core.util.XmlUtil;

import org.apache.log4j.Logger;
import org.jdom.Document;

public class SaveDbSettingHandler extends AbstractClientMessageHandler
{

    public SaveDbSettingHandler()
    {
    }

    @Override
    public final void handle(ClientSession session, Object envelope)
    {
        Message message = (Message)envelope;
        ChatClient user = findUser(session, envelope);
        if(user == null)
            return;
        if(!user.isAdmin())
            return;
        if(AppConfig.getPathConfig() instanceof PolicyRequestHandler && !AppConfig.isReservedName(user.getUserId()))
            return;
        ChatService group = user.getGroupRef();
        String dbType = message.getAttribute("type").getValue();
        String filename = "";
        Message selection = null;
        if(dbType.equalsIgnoreCase("mysql"))
        {
            filename = (new StringBuilder("etc")).append(AppConfig.fileSeparator).append("database").append(AppConfig.fileSeparator).append(group.getGroupName()).append("_Mysql.xml").toString();
            selection = message.getChild("Mysql");
        } else
        if(dbType.equalsIgnoreCase("oracle"))
        {
            filename = (new StringBuilder("etc")).append(AppConfig.fileSeparator).append("database").append(AppConfig.fileSeparator).append(group.getGroupName()).append("_Oracle.xml").toString();
            selection = message.getChild("Oracle");
        } else
        if(dbType.equalsIgnoreCase("common"))
        {
            filename = (new StringBuilder("etc")).append(AppConfig.fileSeparator).append("database").append(AppConfig.fileSeparator).append(group.getGroupName()).append("_CommonDB.xml").toString();
            selection = message.getChild("Common");
        } else
        if(dbType.equalsIgnoreCase("odbc"))
        {
            filename = (new StringBuilder("etc")).append(AppConfig.fileSeparator).append("database").append(AppConfig.fileSeparator).append(group.getGroupName()).append("_ODBC.xml").toString();
            selection = message.getChild("ODBC");
        }
        Document document = Services.getInstance().getCodec().toDocument(selection);
        boolean ok = true;
        try
        {
            XmlUtil.save(document, filename);
        }
        catch(Exception ex)
        {
            ok = false;
        }
        Message reply = new Message("SaveDBSetting");
        reply.putAttribute("r", ok ? "0" : "1");
        user.getConnection().send(reply);
    }

    static 
    {
        Logger.getLogger(SaveDbSettingHandler.class);
    }
}
