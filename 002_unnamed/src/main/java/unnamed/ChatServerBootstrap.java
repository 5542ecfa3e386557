/*
 * Builds chat groups from stored settings and registers them by name. initChatServer starts group
 * id 1, and startGroup turns a group name into an id first. Both end in startGroupById, which
 * picks the group name, creates a ChatService (a LiveStatusSite when the version status is 3) and
 * attaches a TranscriptManager as its database. It then gets a settings document from server.xml
 * or from the data store and passes it to applyGroupDocument. applyGroupDocument copies the
 * document into the group, moves users, departments, canned messages and old transcripts into the
 * database, and adds default elements. Finally it registers the group and sends a start message to
 * the type-0 staff session.
 */
package unnamed;

import java.io.File;
import java.net.InetAddress;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;

import com.alsara.core.util.XmlUtil;
import com.alsara.jchat.AppConfig;

/**
 * Starts chat groups from stored settings, applies the settings document to a new ChatService and
 * registers it by name.
 */
public class ChatServerBootstrap
{
  private static Logger log = Logger.getLogger(ChatServerBootstrap.class);
  /**
   * Shared data-access object, built once when the class loads from the application connector.
   * Every group id, name, count and settings lookup in this class goes through it.
   */
  public static LiveHelpDao groups = new LiveHelpDao(AppConfig.getConnector());

  /**
   * Starts group 1 with notification on. If that fails, it prints a message and ends the JVM with
   * status 1, so the debug line below runs only after a successful start.
   */
  public static void initChatServer()
  {
        if(!startGroupById(1,true))
        {
            System.out.println("Start chat server failed: database setting error ");
            System.exit(1);

        }

        log.debug("Init the chat server");

  }
  
  /**
   * Returns 0 if the group was already registered or has just been started. Returns 17 if the
   * store has no id for the name, and 18 if startGroupById reports failure. The lock here is on
   * the argument itself. Creation of the group is also serialized per name inside startGroupById,
   * which locks the interned name.
   */
  public static int startGroup(String group)
  {
        synchronized(group)
        {
            if(ChatService.isRegistered(group))
            {
                return 0;
            }
            int id;
            // A negative id from the store means the name is unknown. For example, -1 logs "group
            // not exist" and returns 17 without creating anything.
            if((id = groups.getGroupId(group, true)) < 0)
            {
                log.info("Start group failed group not exist--- " + group);
                return 17;
            }

            // Any false from startGroupById ends up as 18 and is logged as "expired". That
            // includes an unknown name, a count below 1 and a settings document that could not be
            // loaded or applied.
            if(!startGroupById(id,true))
            {
                log.info("Start group failed group expired--- " + group);
                return 18;
            }

            log.info("Starting the group: " + group);
            return 0;
        }
  }

  /**
   * Fetches the stored settings Message for the id and converts it to a JDOM Document with the
   * shared codec. Returns null when the store has no settings, and also when any exception occurs;
   * the exception is logged with its cause.
   */
  private static Document loadGroupSettings(int id)
  {
        try
        {
            Message groupSettings = groups.getGroupSettings(id );

            if(groupSettings == null)
                return null;
            Document doc = Services.getInstance().getCodec().toDocument( groupSettings);
            return doc;

        }catch(Exception e)
        {
            log.error("get group setting error: " + e.getMessage(),e);
            return null;
        }
  }
  
  /**
   * Returns true when the group is already registered or its document was applied in full. Returns
   * false on every failure path; exceptions from creating or applying the group are caught here
   * and logged.
   */
  private static boolean startGroupById(int groupId,boolean isEventNotification)
  {

      String groupName;

      // With version status 3 the name comes from the data store by id. With any other status
      // every id maps to "default", so only one group can be registered.
      if (AppConfig.getPathConfig().getVersionInfo().getStatus() == 3)
      {
          groupName = groups.getGroupName(groupId);
      }else{
          groupName = "default";
      }

      // Only possible in status 3, when the store has no name for the id; nothing is created then.
      if(groupName==null)
          return false;

      // Outside status 3 the state stays -1. In status 3 the stored count must be at least 1; for
      // example, a count of 0 returns false before any group object exists.
      int siteState = -1;

      if (AppConfig.getPathConfig().getVersionInfo().getStatus() == 3)
      {
          siteState = groups.getCount(groupId);
          if (siteState < 1)
           return false;
      }

      // one lock per name: the data store gives a new string for the same name each time
      synchronized(groupName.intern())
      {
        // Inside the name lock, a group that another thread registered while this one waited
        // counts as started.
        if(ChatService.isRegistered(groupName))
        {
            return true;
        }else{
            try
            {
                if(ChatService.isRegistered(groupName))
                {
                    return true;
                }

                ChatService g;
                // Status 3 builds a LiveStatusSite; other statuses build a plain ChatService. Both
                // use the same name, state and id.
                if (AppConfig.getPathConfig().getVersionInfo().getStatus() == 3)
                {    
                   g = new LiveStatusSite(groupName);
                }else{
                   g = new ChatService(groupName);
                }

                g.setState(siteState);
                g.setGroupId(groupId);

                // The database must be set before loadGroupDocument, which returns null straight
                // away when the group has no database.
                TranscriptManager manager = new TranscriptManager(g);
                g.setDatabase(manager);
                Document doc = null;
                // loadGroupDocument returns null on any failure. The block below then repeats the
                // choice between file and store, but without the report generator step, and fails
                // the start only if neither source gives a document.
                doc = loadGroupDocument(g);
                if (doc == null)
                {
                    // Path is groupsPath, separator, group name, separator, "server.xml", so each
                    // group has its own folder.
                    File server = new File( AppConfig.groupsPath+AppConfig.fileSeparator+groupName+AppConfig.fileSeparator+"server.xml");
                    // In status 3 the data store is always used and any file is ignored. Otherwise
                    // an existing server.xml is read; if it is missing, the stored settings are
                    // written to that path so later starts read the file.
                    if(!server.exists()||AppConfig.getPathConfig().getVersionInfo().getStatus() == 3)
                    {
                         doc = loadGroupSettings(groupId);

                         if (AppConfig.getPathConfig().getVersionInfo().getStatus()!=3)
                         {
                            XmlUtil.write(doc,AppConfig.groupsPath+AppConfig.fileSeparator+g.getGroupName()+AppConfig.fileSeparator+"server.xml");
                         }
                    }else{
                        doc = XmlUtil.read(server);
                    }

                    if(doc==null)
                        return false;
                }

                // Exceptions thrown while applying the document, such as a required element
                // missing from the document, are caught below and turn into false.
                return applyGroupDocument( g,  doc);


            }catch(Exception e)
            {
                log.error("Error to create new group -- ",e);
                return false;
            }

        }
      }

  }

  /**
   * Gets the document from the same source as startGroupById: the store in status 3 or when
   * server.xml is missing, otherwise the file. It then converts it to a Message, passes it through
   * the report generator's applyServerConfig and converts it back, so the result includes any
   * changes made there. Any exception is logged and gives null.
   */
  private static Document loadGroupDocument(ChatService g)
  {
     if (g.getDatabase()==null)
         return null;

     Document doc;

     try{
        File server = new File( AppConfig.groupsPath+AppConfig.fileSeparator+g.getGroupName()+AppConfig.fileSeparator+"server.xml");

         if(!server.exists()||AppConfig.getPathConfig().getVersionInfo().getStatus() == 3)
        {
             // Outside status 3 the fetched settings are saved as server.xml before the
             // conversion, so the file holds the stored version and not the version after
             // applyServerConfig.
             doc = loadGroupSettings(g.getGroupId());

             if (AppConfig.getPathConfig().getVersionInfo().getStatus()!=3)
             {
                XmlUtil.write(doc,AppConfig.groupsPath+AppConfig.fileSeparator+g.getGroupName()+AppConfig.fileSeparator+"server.xml");
             }
        }else{
            doc = XmlUtil.read(server);
        }

        Message groupSettingMsg = Services.getInstance().getCache().documentToMessage( doc);
        groupSettingMsg = g.getReportGenerator().applyServerConfig(groupSettingMsg);
        doc = Services.getInstance().getCodec().toDocument( groupSettingMsg);
     }catch(Exception e)
     {
         log.error("Error to updateGroupSettings -- ",e);
         return null;
     }

     return doc;
  }
  
  /**
   * Needs a group id above 0. The group holds this same tree, so every element removed or added
   * below changes the group's document. Many elements are read without a null check, including
   * enable-guest-login, max-message-length, kick-ban-timeout, site-key, admin-email,
   * integrated-other-database and file-transfer. A missing one throws, and startGroupById turns
   * that into a failed start.
   */
  private static boolean applyGroupDocument(ChatService g, Document doc) throws Exception
  {
            if(g.getGroupId() <= 0)
                return false;

             g.document = doc;

            Element r = doc.getRootElement();
            TimeZoneFormatter tf = null;

            // Only when the path config is an AuthSession is the zone taken from the document. If
            // the time-zone element is missing, one is added holding the application offset, and
            // the application zone id is used.
            if(AppConfig.getPathConfig() instanceof AuthSession)
            {
              if(r.getChild("time-zone") == null)
              {
                 Element tz = new Element("time-zone");
                 tz.setText(AppConfig.timeZoneOffset + "");
                 r.addContent(tz);
                 tf = new TimeZoneFormatter( AppConfig.timeZoneOffset,AppConfig.timeZoneId);

              }else{
                 // The offset is clamped to the range -12..13 and the id is built from it.
                 // Examples: -5 gives "GMT-5", 3 gives "GMT+3", 0 gives "GMT", and 20 is clamped
                 // to 13 and gives "GMT+13". Negative numbers bring their own minus sign when
                 // concatenated.
                 int off = Integer.parseInt(r.getChild("time-zone").getText());
                 if(off < -12)
                    off = -12;
                 else if(off > 13)
                   off = 13;

                  String offset = "GMT";
                  if(off < 0)
                      offset = offset + off;
                  else if(off > 0)
                  {
                      offset = offset + "+" + off;
                  }
                 tf = new TimeZoneFormatter( off, offset);

              }
            }else{

                   // Other path configs ignore any time-zone element and always use the
                   // application-wide offset and id.
                   tf = new TimeZoneFormatter( AppConfig.timeZoneOffset,AppConfig.timeZoneId);

            }
            g.setFilter(tf);
            g.getFilter();
             // This one timestamp is used for every imported admin and staff record and for the
             // expire-time calculation further down.
             long today = System.currentTimeMillis();

            //-----set enable parameters
            g.setEnabled((r.getChild("enable-guest-login").getText().toLowerCase()).equals("on"));
            Integer.parseInt( r.getChild("max-connection").getText());
            // A non-numeric value throws NumberFormatException, which fails the start.
            int maxMessageLength = Integer.parseInt( r.getChild("max-message-length").getText());
            if(r.getChild("max-cached-message-entry") != null)
               Integer.parseInt( r.getChild("max-cached-message-entry").getText());

            g.setMaxMessageLength(maxMessageLength);
            // The kick-ban timeout is read as whole minutes from the element text.
            g.setTimeoutMinutes( Integer.parseInt( r.getChild("kick-ban-timeout").getText()));

            g.setSiteKey( r.getChild("site-key").getText());
            g.setAdminEmail( r.getChild("admin-email").getText());
            // The log-email attribute is optional; when present, its value becomes the group's
            // report path.
            if(r.getChild("admin-email").getAttribute("log-email") != null)
            {
               g.setReportPath( r.getChild("admin-email").getAttribute("log-email").getValue());

            }

             // The text of this element chooses how users are authenticated; it is only used when
             // database integration is on.
             Element child =  r.getChild("integrated-other-database");

             String authType = child.getText();
             boolean success = false;

            //---------- init database settings
            if(!g.getFallbackSettings().getVersionInfo().isDatabaseIntegrated())
            {
                // With database integration off, the count is set to 0 and the auth type is
                // ignored. success stays false, but it is only checked in the integrated branch.
                g.setCount(0);
            }else{


                // Matching ignores case. NONE sets count 0. URL sets 4, takes the prefix from the
                // auth-url text and needs its charset attribute. mysql, oracle, common and odbc
                // set 1, 2, 3 and 5, each with a config file named
                // etc/database/<group>_<kind>.xml, for example etc/database/sales_Mysql.xml for
                // group "sales". Any other token leaves dbconfig null; the setRootPath call below,
                // which sits outside the inner try, then throws and the start fails.
                if(authType.equalsIgnoreCase("NONE")){

                    g.setCount(0);
                    success = true;

                }else if(authType.equalsIgnoreCase("URL"))
                {

                    g.setCount(4);
                    g.setPrefix( r.getChild("auth-url").getText());
                    g.setCharset(r.getChild("auth-url").getAttribute("charset").getValue());
                    success = true;

                }else {

                   PoolConfig dbconfig = null;

                    if(authType.equalsIgnoreCase("mysql"))
                    {
                        g.setCount(1);
                        dbconfig = new DatabaseConfigLoader3();
                        dbconfig.setConfigFile("etc"+AppConfig.fileSeparator+"database"+AppConfig.fileSeparator+g.getGroupName()+"_"+"Mysql.xml");

                    }else if(authType.equalsIgnoreCase("oracle"))
                    {
                        g.setCount(2);
                        dbconfig = new OracleDbConfig( );
                        dbconfig.setConfigFile("etc"+AppConfig.fileSeparator+"database"+AppConfig.fileSeparator+g.getGroupName()+"_"+"Oracle.xml");
                    }else if(authType.equalsIgnoreCase("common"))
                    {
                        g.setCount(3);
                        dbconfig = new JdbcAuthConfig( );
                        dbconfig.setConfigFile("etc"+AppConfig.fileSeparator+"database"+AppConfig.fileSeparator+g.getGroupName()+"_"+"CommonDB.xml");
                    }else if(authType.equalsIgnoreCase("odbc")){
                        g.setCount(5);
                        dbconfig = new OdbcDbConfig( );
                        dbconfig.setConfigFile("etc"+AppConfig.fileSeparator+"database"+AppConfig.fileSeparator+g.getGroupName()+"_"+"ODBC.xml");
                    }

                      Random rd = new Random();
                      // The root name is "livehelp_" plus the group name plus a random int, for
                      // example "livehelp_sales-48213". Repeated starts of the same group
                      // therefore get different pool names unless the random values match.
                      dbconfig.setRootPath("livehelp_"+g.getGroupName()+ rd.nextInt());

                      try {
                          dbconfig.loadConfig();
                          ProxoolConnector dataSource = DbPoolFactory.createPool( dbconfig);
                          // The pool is attached to the group only if its test connection
                          // succeeds. Any exception while loading or pooling counts as a failure
                          // and is logged with its cause.
                          if(dataSource.testConnection())
                          {
                              // The tested pool becomes both the group's session manager and the
                              // schema source of its database config.
                              g.setSessionManager(dataSource);
                              g.getDatabase().getConfig().setSchema(dataSource);
                              success = true;
                          }

                      } catch (Exception e) {
                          log.error( "init group "+g.getGroupName()+" database error: "+e);
                          success = false;
                      }
                }

                // An AuthSession path config logs the failure and returns false, so the group is
                // not registered. Any other path config prints the message and ends the JVM with
                // status 1.
                if(!success)
                {
                    if(AppConfig.getPathConfig() instanceof AuthSession){
                       log.error( "init group "+g.getGroupName()+" failed , database configuration error");
                       return false;
                    }else{
                       System.out.println("init group "+g.getGroupName()+" failed , database configuration error");
                       System.exit(1);
                    }
                }
                
            }

            //---------------- read Users
            if( r.getChild("Users") != null)
            {
                 // Users needs both admin and staff children. Each admin entry needs name, passwd
                 // and md5 attributes, and the name is lowercased. Unless md5 is "on", the plain
                 // password is encoded with the application password encoder as UTF-8 before it is
                 // stored. When done, the Users element is removed from the group's document, so a
                 // later save of that document leaves it out.
                 Element users = r.getChild("Users");
                 Element admin = users.getChild("admin");

                  List alladmin = admin.getChildren();

                   for (int i = 0; i < alladmin.size(); i++) {
                    Element e = (Element) alladmin.get(i);

                    String username = e.getAttribute("name").getValue().toLowerCase();
                    String passwd = e.getAttribute("passwd").getValue();
                    boolean isMd5Encrypted = e.getAttribute("md5").getValue().toLowerCase().equals("on");

                    if(!isMd5Encrypted){
                        passwd = AppConfig.passwordEncoder.encode(passwd , "UTF-8");
                    }
                    g.getDatabase().onChatMessage(g.getGroupId(), username, passwd, null, today,0, null);
                }

                 //--------- read staff
                 Element staff = users.getChild("staff");
                 List allstaff = staff.getChildren();
                 for (int i = 0; i < allstaff.size(); i++) {
                     Element e = (Element) allstaff.get(i);

                     String username = e.getAttribute("name").getValue().toLowerCase();
                     String passwd = e.getAttribute("passwd").getValue();
                     boolean isMd5Encrypted = e.getAttribute("md5").getValue().toLowerCase().equals("on");

                     // Credits and rating count are read only when both attributes are present.
                     // For example, total-credits="40" without rating-times leaves both at 0.
                     int totalCredits = 0;
                     int ratingTimes = 0;

                     if(!isMd5Encrypted)
                     {
                       passwd = AppConfig.passwordEncoder.encode(passwd , "UTF-8");
                     }

                     if(e.getAttribute("total-credits") != null && e.getAttribute("rating-times") != null)
                     {
                         totalCredits = Integer.parseInt(e.getAttribute("total-credits").getValue());
                         ratingTimes = Integer.parseInt(e.getAttribute("rating-times").getValue());
                     }

                     // The id returned for the new staff record links each of its d children to a
                     // department: each d's integer id attribute is passed to onSlotEvent.
                     int staffId = g.getDatabase().onRouteEvent(g.getGroupId(), username, passwd, null, totalCredits, ratingTimes, today, 0, null);
                     if(e.getChildren("d")!= null)
                     {
                        List depts = e.getChildren("d");
                        for (int j = 0; j < depts.size(); j++) {
                             Element e2 = (Element) depts.get(j);
                             int dept_id = Integer.parseInt( e2.getAttribute("id").getValue());
                             g.getDatabase().onSlotEvent(g.getGroupId(), staffId,dept_id);
                        }
                     }
                 }

                 //---------------delete the user 
                 r.removeChild("Users");

            }
            
            //--------------- set departments
            if( r.getChild("Department") != null)
            {
                 // Each child's name attribute is saved as a department with the same fixed set of
                 // flags. The Department element is removed once every child is stored.
                 Element depts = r.getChild("Department");
                 List alldepts = depts.getChildren();
                 for (int i = 0; i < alldepts.size(); i++) {
                     Element depsub = (Element) alldepts.get(i);
                     String dep = depsub.getAttribute("name").getValue();
                     g.getDatabase().saveConfig( g.getGroupId(), dep, true, true, null, true, false, 0, true, null,null,false);
                 }

                 r.removeChild("Department");
            }

            Element serverapi = r.getChild("server-api");
            if(serverapi != null)
            {
             // When the API is ON, the auth-password and allow-access-from-ip children must exist.
             // Any address other than "*" is resolved with InetAddress.getByName, and a host that
             // cannot be resolved throws and fails the start.
             boolean enable_external_api = serverapi.getAttribute("enable").getValue().toUpperCase().equals("ON");
             if(enable_external_api)
             {
                serverapi.getChild("auth-password").getText();
                 String ipstr = serverapi.getChild("allow-access-from-ip").getText();
                  if(!ipstr.equals("*"))
                  {
                     InetAddress.getByName(ipstr);
                  }

             }

            }
            
            //----------- 
            if( r.getChild("predefined-message") != null)
            {
                 // For each frame, its label is passed to countByGroup with the group id, and the
                 // number returned is the key under which countByName stores the text of each
                 // child of that frame. The whole element is removed afterwards.
                 Element pm = r.getChild("predefined-message");
                 List allpm = pm.getChildren();
                 for (Iterator iteratorRs1 = allpm.iterator(); iteratorRs1.hasNext();) {
                     Element frame = null;
                     frame = (Element) iteratorRs1.next();
                     String title = frame.getAttribute("label").getValue();
                     int key = g.getDatabase().countByGroup(g.getGroupId(), 0,title);
                     List subframe = frame.getChildren();
                     for (Iterator iteratorRs2 = subframe.iterator(); iteratorRs2.hasNext();) {
                     Element frame2 = null;
                         frame2 = (Element) iteratorRs2.next();
                         String msg = frame2.getText();
                         g.getDatabase().countByName(key, msg);
                    }
                }
                 // remove the node.
                 r.removeChild("predefined-message");
            }

            if(r.getChild("message-logs")!= null)
            {
                Element messageLogs= r.getChild("message-logs");
                // An empty path skips the import, but the element is still removed and the
                // document is saved.
                String messagePath = messageLogs.getChild("message-path").getText();
                if(!messagePath.equals(""))
                {
                    if(AppConfig.fileSeparator.equals("\\")){
                        // Separators are switched to the platform's kind: with a "\" separator,
                        // "logs/site" becomes "logs\site"; otherwise "logs\site" becomes
                        // "logs/site". In both regex and replacement, "\\\\" in source means one
                        // literal backslash.
                        messagePath = messagePath.replaceAll("/", "\\\\");
                    }else{
                        messagePath = messagePath.replaceAll("\\\\", "/");
                    }

                    TextSlicer slicer = new TextSlicer();

                    // The importer reads the transcript files under the path, using the slicer,
                    // into the group's database for this group id.
                    HtmlTranscriptImporter imp =new HtmlTranscriptImporter(g.getGroupId(),messagePath,slicer,g.getDatabase());
                    imp.importAll();

                }
                //----remove the node, also from server.xml so the next start does not import again.

                r.removeChild("message-logs");
                g.saveDocument();
            }

            // The default is 50 rows per page. If record-per-page is missing, it is added to the
            // document with that value, so the document always holds the value in use.
            int recordsPerPage = 50;
            Element er = null;
            if( r.getChild("record-per-page") != null)
            {
                    er = r.getChild("record-per-page");
                    recordsPerPage = Integer.parseInt(er.getText());
            }else{

                   er = new Element("record-per-page");
                   er.setText(recordsPerPage + "");
                   r.addContent(er);

            }
            g.setRecordsPerPage( recordsPerPage);
            boolean enableEncrypt = false;

            // A missing encrypt-message element is added with enable set to Off. An existing one
            // must have an enable attribute, and only "ON" in any case turns encryption on.
            if(r.getChild("encrypt-message")==null)
            {
                er = new Element("encrypt-message");
                er.setAttribute("enable", "Off");
                r.addContent(er);

                enableEncrypt = false;
            }else{
                enableEncrypt = r.getChild("encrypt-message").getAttribute("enable").getValue().toUpperCase().equals("ON");
                
           }

            g.setEncrypted( enableEncrypt);

            // In status 3 the fallback settings are replaced by a new ServerStatusTask that is
            // executed first, then filled from the document. max-seat, the host element with its
            // attributes, and the Modules flags with enable attributes are required. The module/av
            // text is also required.
            if(AppConfig.getPathConfig().getVersionInfo().getStatus() == 3)
            {
                 int count = 0;
                count = Integer.parseInt( r.getChild("max-seat").getText());
                // The database-integrated flag from the document is stored only when the
                // application-wide version info already has database integration on; otherwise the
                // new task keeps its own value.
                boolean ienable = r.getChild("Modules").getChild("enable-integrate-database").getAttribute("enable").getValue().equalsIgnoreCase("On")?true:false;
                g.setFallbackSettings( new ServerStatusTask());
                g.getFallbackSettings().execute();
                g.getFallbackSettings().getVersionInfo().setMaxSeats(count);
                Element req = r.getChild("host");
                g.getFallbackSettings().getVersionInfo().setEmail(req.getAttribute("email").getValue());
                g.getFallbackSettings().getVersionInfo().setDomain(req.getAttribute("domain").getValue());
                g.getFallbackSettings().getVersionInfo().setUsername(req.getAttribute("username").getValue());
                g.getFallbackSettings().getVersionInfo().setDemoHost(req.getAttribute("demohost").getValue().equals("1"));
                // groupStartTime is parsed as a long. It becomes both the group's last update and
                // the start time in the version info.
                g.setLastUpdate(Long.parseLong(req.getAttribute("groupStartTime").getValue()));
                g.getFallbackSettings().getVersionInfo().setStartTime( g.getLastUpdate());
                if(AppConfig.getPathConfig().getVersionInfo().isDatabaseIntegrated())
                    g.getFallbackSettings().getVersionInfo().setDatabaseIntegrated(ienable);
                ienable = r.getChild("Modules").getChild("enable-proactive-chat_invitation").getAttribute("enable").getValue().equalsIgnoreCase("On")?true:false;
                g.getFallbackSettings().getVersionInfo().setProactiveInvitation(ienable);
                ienable = r.getChild("Modules").getChild("enable-report").getAttribute("enable").getValue().equalsIgnoreCase("On")?true:false;
                g.getFallbackSettings().getVersionInfo().setReportEnabled( ienable);
                ienable = r.getChild("Modules").getChild("enable-remote-administration").getAttribute("enable").getValue().equalsIgnoreCase("On")?true:false;
                g.getFallbackSettings().getVersionInfo().setRemoteAdministration( ienable);
                ienable = r.getChild("Modules").getChild("enable-encrypt").getAttribute("enable").getValue().equalsIgnoreCase("On")?true:false;
                g.getFallbackSettings().getVersionInfo().setEncryptEnabled( ienable);
                ienable = r.getChild("Modules").getChild("enable-ad").getAttribute("enable").getValue().equalsIgnoreCase("On")?true:false;
                g.getFallbackSettings().getVersionInfo().setAdEnabled( ienable);

                ienable = r.getChild("module").getChild("av").getText().equalsIgnoreCase("On")?true:false;
                g.getFallbackSettings().getVersionInfo().setAvEnabled( ienable);

                ienable = r.getChild("Modules").getChild("enable-skype").getAttribute("enable").getValue().equalsIgnoreCase("On")?true:false;
                g.getFallbackSettings().getVersionInfo().setSkypeEnabled( ienable);
                
                // File transfer stays on when the file-transfer element or its e attribute is
                // missing. With e present, only "1" enables it; for example "0" or "true" disables
                // it.
                ienable = true;
                if(r.getChild("file-transfer") != null && r.getChild("file-transfer").getAttribute("e") != null)
                {
                  ienable = r.getChild("file-transfer").getAttribute("e").getValue().equals("1");
                }
                g.getFallbackSettings().getVersionInfo().setFileTransferEnabled(ienable);
                
            }else{
                // Outside status 3, an AuthSession path config copies every module flag and the
                // seat limit from the application-wide version info. Any other path config turns
                // every module on and sets max seats to 0.
                if(AppConfig.getPathConfig() instanceof AuthSession){
                    g.getFallbackSettings().getVersionInfo().setMaxSeats(AppConfig.getPathConfig().getVersionInfo().getMaxSeats());
                    g.getFallbackSettings().getVersionInfo().setDatabaseIntegrated(AppConfig.getPathConfig().getVersionInfo().isDatabaseIntegrated());
                    g.getFallbackSettings().getVersionInfo().setProactiveInvitation(AppConfig.getPathConfig().getVersionInfo().isProactiveInvitation());
                    g.getFallbackSettings().getVersionInfo().setReportEnabled( AppConfig.getPathConfig().getVersionInfo().isReportEnabled());
                    g.getFallbackSettings().getVersionInfo().setRemoteAdministration( AppConfig.getPathConfig().getVersionInfo().isRemoteAdministration());
                    g.getFallbackSettings().getVersionInfo().setEncryptEnabled( AppConfig.getPathConfig().getVersionInfo().isEncryptEnabled());
                    g.getFallbackSettings().getVersionInfo().setAdEnabled( AppConfig.getPathConfig().getVersionInfo().isAdEnabled());
                    g.getFallbackSettings().getVersionInfo().setSkypeEnabled( AppConfig.getPathConfig().getVersionInfo().isSkypeEnabled());
                    g.getFallbackSettings().getVersionInfo().setFileTransferEnabled(AppConfig.getPathConfig().getVersionInfo().isFileTransferEnabled());
                }else{
                    g.getFallbackSettings().getVersionInfo().setMaxSeats(0);
                    g.getFallbackSettings().getVersionInfo().setDatabaseIntegrated(true);
                    g.getFallbackSettings().getVersionInfo().setProactiveInvitation(true);
                    g.getFallbackSettings().getVersionInfo().setReportEnabled( true);
                    g.getFallbackSettings().getVersionInfo().setRemoteAdministration( true);
                    g.getFallbackSettings().getVersionInfo().setEncryptEnabled( true);
                    g.getFallbackSettings().getVersionInfo().setAdEnabled( true);
                    g.getFallbackSettings().getVersionInfo().setSkypeEnabled( true);
                    g.getFallbackSettings().getVersionInfo().setFileTransferEnabled(true);
                }
            }
            //------------- set modules
             Element epl = r.getChild("Modules");
             // In status 3 Modules was already required above, so this default is only added in
             // other statuses.
             if(epl == null)
             {
                 epl = new Element("Modules");
                 r.addContent(epl);
             }
            // Defaults used when flashcom-audio-video or one of its attributes is missing: the
            // rtmp target below, an empty rtmpt URI, 120x120 video at 8 fps and quality 90,
            // bandwidth 0 and max 0.
            String turi = "rtmp:/123livehelp_default";
            boolean video = false;
            boolean audio = false;
            String rtmpt_turi = "";
            int video_width = 120;
            int video_height = 120;
            int video_fps = 8;
            int video_quality = 90;
            int audio_bandwith = 0;
            int maximum = 0;
            Element flashcom = epl.getChild("flashcom-audio-video");
            if(flashcom != null)
            {
                  // Each attribute is read if present. If it is missing, the default is written
                  // back onto the element, so the document ends up with a complete element.
                  // Numeric attributes that are not integers throw and fail the start.
                  if(flashcom.getAttribute("targetURI")   != null)
                  {
                      turi =  flashcom.getAttribute("targetURI").getValue();
                  }else{
                      flashcom.setAttribute("targetURI" , turi);
                  }

                  if(flashcom.getAttribute("video")   != null)
                  {
                      video =  flashcom.getAttribute("video").getValue().equalsIgnoreCase("on");
                  }else{
                      flashcom.setAttribute("video", "Off");
                  }


                  if(flashcom.getAttribute("audio")   != null)
                  {
                      audio =  flashcom.getAttribute("audio").getValue().equalsIgnoreCase("on");
                  }else{
                      flashcom.setAttribute("audio", "Off");
                  }

                 if(flashcom.getAttribute("rtmptURI")   != null)
                  {
                      rtmpt_turi =  flashcom.getAttribute("rtmptURI").getValue();
                  }else{
                      flashcom.setAttribute("rtmptURI", rtmpt_turi);
                  }

                if(flashcom.getAttribute("width")   != null)
                  {
                      video_width =  Integer.parseInt(flashcom.getAttribute("width").getValue());
                  }else{
                      flashcom.setAttribute("width", String.valueOf( video_width));
                  }

                if(flashcom.getAttribute("height")   != null)
                  {
                      video_height =  Integer.parseInt(flashcom.getAttribute("height").getValue());
                  }else{
                      flashcom.setAttribute("height", String.valueOf( video_height));
                  }
                if(flashcom.getAttribute("fps")   != null)
                  {
                      video_fps =  Integer.parseInt(flashcom.getAttribute("fps").getValue());
                  }else{
                      flashcom.setAttribute("fps", String.valueOf(video_fps));
                  }
                if(flashcom.getAttribute("quality")   != null)
                  {
                      video_quality =  Integer.parseInt(flashcom.getAttribute("quality").getValue());
                  }else{
                      flashcom.setAttribute("quality", String.valueOf(video_quality));
                  }
                if(flashcom.getAttribute("bandwidth")   != null)
                  {
                      audio_bandwith =  Integer.parseInt(flashcom.getAttribute("bandwidth").getValue());
                  }else{
                      flashcom.setAttribute("bandwidth", String.valueOf( audio_bandwith));
                  }

                if(flashcom.getAttribute("max")   != null)
                  {
                      maximum =  Integer.parseInt(flashcom.getAttribute("max").getValue());
                  }else{
                      flashcom.setAttribute("max", String.valueOf(maximum));
                  }


            }else{
                // With no element at all, a new one holding the defaults is appended under
                // Modules.
                flashcom = new Element("flashcom-audio-video");
                flashcom.setAttribute("targetURI" , turi);
                flashcom.setAttribute("video", "Off");
                flashcom.setAttribute("audio", "Off");
                flashcom.setAttribute("rturi", rtmpt_turi);
                flashcom.setAttribute("vw", String.valueOf( video_width));
                flashcom.setAttribute("vh", String.valueOf( video_height));
                flashcom.setAttribute("vf", String.valueOf(video_fps));
                flashcom.setAttribute("vq", String.valueOf(video_quality));
                flashcom.setAttribute("vb", String.valueOf(audio_bandwith));
                flashcom.setAttribute("max", String.valueOf(maximum));

                epl.addContent( flashcom);

            }

            // The flashcom values are copied to the group only when the audio/video module is enabled.
            // Otherwise the group keeps whatever it already had.
            if(g.getFallbackSettings().getVersionInfo().isAvEnabled() )
            {
                                
                // The ten values go to the group one by one: target URI, video and audio flags,
                // rtmpt URI, width, height, fps, quality, bandwidth and max.
                g.setStatusMessage( turi);
                g.setKeepAlive(video);
                g.setTrackingEnabled(audio);
                g.setCustomLocale ( rtmpt_turi );
                g.setSessionTimeout( video_width);
                g.setPollInterval( video_height);
                g.setMaxQueueSize( video_fps);
                g.setMaxIdleTime( video_quality);
                g.setMaxReconnects( audio_bandwith);
                g.setMaxRetries( maximum);
            }

             boolean enableDc = true;
             Element eld = null;
              // dc stays enabled unless its enable attribute says something other than "on". A
              // missing attribute is written as On, and a missing element is added with enable On.
              if((eld = r.getChild("dc")) != null)
              {
                  if(eld.getAttribute("enable")   != null)
                  {
                      enableDc =  eld.getAttribute("enable").getValue().equalsIgnoreCase("on");
                  }else{
                      eld.setAttribute("enable","On");
                  }
              }else{
                 eld = new Element("dc");
                 eld.setAttribute("enable", "On");
                 r.addContent(eld);
              }

              g.setDcEnabled(enableDc);
              boolean isOpenSite = true;
              Element esite = null;
              if((esite = r.getChild("rank")) != null)
              {
                  // An existing rank element must have an enable attribute. A missing element is
                  // added with enable On, and the group is then open.
                  isOpenSite =  esite.getAttribute("enable").getValue().equalsIgnoreCase("On");

              }else{
                 esite = new Element("rank");
                 esite.setAttribute("enable", "On");
                 r.addContent(esite);
              }
              g.setOpen(isOpenSite);
             
             //---------------Add admins
             ChatStats[] admins = g.getDatabase().listFrames(g.getGroupId());
             // Lists are read back from the database, so they include the admins and staff
             // imported from Users above.
             for (int i1 = 0; i1 < admins.length; i1++) {
                 g.addAdmin( admins[i1]);

             }

             //-------------- Add staffs
             ChatStats[] staffs = g.getDatabase().listFramesB(g.getGroupId());
             for (int i1 = 0; i1 < staffs.length; i1++) {
                 g.addStaff( staffs[i1]);
             }


              //------------- Add Banned name;
             ChatRecord[] names = g.getDatabase().listRecords(g.getGroupId());
             // Banned names and banned IPs come from two separate database lists and are added to
             // the group one by one.
             for (int i1 = 0; i1 < names.length; i1++) {
                 g.addBannedUser( names[i1]);
             }

              //------------- Add Banned ip;
             ChatRecord[] ips = g.getDatabase().listRecordsB(g.getGroupId());
             for (int i1 = 0; i1 < ips.length; i1++) {
                 g.addBannedIp( ips[i1]);
             }
              //------------- read all rooms;

              Room[] chatRooms =  g.getDatabase().listAgents(g.getGroupId());

              for (int i1=0;i1<chatRooms.length;i1++)
              {
                  // Each room gets this group as its server and is stored under its room id as a
                  // string; for example, id 7 is stored under "7".
                  Room room = chatRooms[i1];
                  room.setServer(g);
                  g.putRoom( String.valueOf(room.getRoomId()),room);
              }

             //---------------- add routes
             ItemRegistry[] routes = g.getDatabase().listRoutes(g.getGroupId());

             for (int i1 = 0; i1 < routes.length; i1++)
             {
                 // Each route from the database is added to the group as a folder.
                 g.addFolder( routes[i1]);
             }

             
            //----------------read live status file
            if( r.getChild("live-status-file") != null)
            {
                // The element text becomes the live status path, and the optional char-set
                // attribute sets the input encoding. After both are set, shutdown(true) is called
                // on the group.
                String live_status_file = r.getChild("live-status-file").getText();
                 g.setLiveStatusPath( live_status_file);
                if(r.getChild("live-status-file").getAttribute("char-set")!= null)
                  g.setInputEncoding(r.getChild("live-status-file").getAttributeValue("char-set"));

                g.shutdown(true);
                
            }
            //-------------listen to listeners
            if( r.getChild("msn-monitor") != null && g.getFallbackSettings().getVersionInfo().isRemoteAdministration())
            {
                  // Runs only when msn-monitor exists and remote administration is enabled. Each
                  // non-empty monitor text gets a TranscriptBucket listener; while the group has
                  // no listener names, the bucket is also added as a room to the type-0 staff
                  // session when one exists.
                  Element elMsn = r.getChild("msn-monitor");
                  List listeners = elMsn.getChildren("monitor");
                  for (Iterator iterator = listeners.iterator(); iterator.hasNext();) {
                                    Element listener = (Element) iterator.next();
                                    String monitorBuddy = listener.getText();
                                    String listenerNames = g.listenerNames();
                                    if (monitorBuddy.length() != 0)
                                    {
                                             if (listenerNames.equals(""))
                                             {
                                                    TranscriptBucket listeningBot = new TranscriptBucket(monitorBuddy,true,g);
                                                    g.addListener(listeningBot);
                                                    StaffSession session1 = AppConfig.findStaffByType(0);
                                                    if (session1!=null)
                                                    {
                                                        session1.addRoom(listeningBot);
                                                    }
                                             }else{
                                                
                                                // adds one listener when no existing name matches
                                                StringTokenizer tk = new StringTokenizer(listenerNames,",");
                                                // Names are split on commas and compared ignoring
                                                // case. For example, with existing names "ann,Bob",
                                                // monitor "bob" is found and skipped, while "carl"
                                                // is added.
                                                boolean listed = false;
                                                while(tk.hasMoreTokens() && !listed)
                                                {
                                                    String mn = tk.nextToken();
                                                    listed = mn.equalsIgnoreCase(monitorBuddy);
                                                }
                                                if (!listed)
                                                {
                                                    TranscriptBucket listeningBot = new TranscriptBucket(monitorBuddy,true,g);
                                                    g.addListener(listeningBot);
                                                    AppConfig.findStaffByType(0).addRoom(listeningBot);
                                                }
                                                
                                                
                                             } 
                                    }
                        }

              }else{
                  // Runs whenever the condition above is false, including when msn-monitor exists
                  // but remote administration is off. It appends an msn-monitor element with one
                  // empty monitor child.
                  Element addElm = new Element("msn-monitor");
                  Element tm = new Element("monitor");
                  addElm.addContent(tm);
                  r.addContent(addElm);
              }
            
            //------------- read the end time
            if( r.getChild("end-time") != null)
            {
                // The end time becomes the group's last activity. In status 3 the expire time is
                // its distance from today: an end 3,600,000 ms after today gives 3,600,000, and a
                // past end gives a negative value. An end time of 0 stays 0.
                long endTime = Long.parseLong(r.getChild("end-time").getText());
                g.setLastActivity( endTime);
                if(AppConfig.getPathConfig().getVersionInfo().getStatus() == 3)
                {
                    if(endTime == 0)
                      g.getFallbackSettings().getVersionInfo().setExpireTime( 0);//did not set the expire time
                    else
                      g.getFallbackSettings().getVersionInfo().setExpireTime( endTime - today);
                }

            }
            //----------------register advertisement
            if( r.getChild("advertisement") != null)
            {
                 List ads = r.getChild("advertisement").getChildren();
                 // The display flag is a static field shared by every group, so the group started
                 // last decides it. Each ad child needs id, duration, msg, type, link and seq, and
                 // is stored under its id.
                 BroadcastItem.enabled = r.getChild("advertisement").getAttribute("display").getValue().equals("1");

                 for (int i=0;i<ads.size();i++)
                 {
                     Element ad = (Element) ads.get(i);
                     int id = Integer.parseInt(ad.getAttribute("id").getValue());
                     int duration = Integer.parseInt( ad.getAttribute("duration").getValue());
                     String msg = ad.getAttribute("msg").getValue();
                     int type = Integer.parseInt( ad.getAttribute("type").getValue());
                     String link = ad.getAttribute("link").getValue();
                     int seq = Integer.parseInt( ad.getAttribute("seq").getValue());
                     g.putSlot(id,new BroadcastItem(id,duration,msg,type,link,seq));
                 }
            }
            //------------ url to recover the password

            if( r.getChild("forget-password-url") != null)
                   g.setForgetPasswordUrl( r.getChild("forget-password-url").getText());

            //-------------
            if( r.getChild("default-guest-login") != null)
            {
                // The default guest login flag is changed only when the element exists, while
                // client video invitation is set to false when its element is missing. Both turn
                // on only for "On" in any case.
                String s = r.getChild("default-guest-login").getText();
                boolean enabled = s.equalsIgnoreCase("On");
                g.setDefaultGuestLogin( enabled);
            }
            //----------------
            if( r.getChild("enable-client-video-invitation") != null)
            {
                String s = r.getChild("enable-client-video-invitation").getText();
                boolean enabled = s.equalsIgnoreCase("On");
                g.setClientVideoInvitation( enabled);
            }else
               g.setClientVideoInvitation(false);
            //------------------

            if( r.getChild("Rate") != null)
            {
               // Rate needs e, email and an integer score. Only e equal to "1" switches it on.
               LimitedText sc = new LimitedText(
                       r.getChild("Rate").getAttribute("e").getValue().equals("1"),
                       r.getChild("Rate").getAttribute("email").getValue(),
                       Integer.parseInt( r.getChild("Rate").getAttribute("score").getValue()));

                g.setBanConfig( sc);
            }
            //-----------------------

               if( r.getChild("default-operator-skin") != null && r.getChild("default-operator-skin").getText().length() != 0)
               {
                    Integer.parseInt( r.getChild("default-operator-skin").getText());

               }

               // This block must stay after the media setters above. When a module element exists
               // and av is not "on", it clears tracking and keep-alive even if the flashcom audio
               // or video attribute turned them on. When the audio/video module is not enabled, av is
               // not read at all and both are cleared.
               boolean enableAv = false;
               if( r.getChild("module") != null)
               {

                  if(g.getFallbackSettings().getVersionInfo().isAvEnabled())
                  {
                      enableAv = r.getChild("module").getChild("av").getText().equalsIgnoreCase("on");
                  }
                  if(!enableAv)
                  {
                      g.setTrackingEnabled(false);
                      g.setKeepAlive(false);
                  }

               }
            //----------------------- set skype account
               if(g.getFallbackSettings().getVersionInfo().isSkypeEnabled())
               {
                  
                 // The Skype account is read only when the Skype module is enabled and the element
                 // exists; otherwise the access key is left unchanged.
                 if(r.getChild("skype-account") != null)
                   g.setAccessKey(r.getChild("skype-account").getText());
                 
               }
           //---------------enable file transfer

                Element  fe =  r.getChild("file-transfer") ;
                // file-transfer and its eb attribute are required here, even though the status-3
                // code above treats them as optional. Only "1" in any case asks for batch
                // transfer.
                String eb = fe.getAttribute("eb").getValue();
                boolean enableBatch = eb.equalsIgnoreCase("1");
                // If the module is off and batch is requested, only a warning is printed and no
                // settings are set. In every other case ul, dl, max, pm and ext are all required.
                if(!g.getFallbackSettings().getVersionInfo().isFileTransferEnabled() && enableBatch)
                {
                    System.out.println("Warning: You don't have the file transfer module -- "+g.getGroupName());
                }else{
                   String ul = fe.getAttribute("ul").getValue();
                   String dl = fe.getAttribute("dl").getValue();
                   int maxLength = Integer.parseInt( fe.getAttribute("max").getValue());
                   String author = fe.getAttribute("pm").getValue();
                   String extentsion = fe.getAttribute("ext").getValue();

                   if(ul == null || ul.length() ==0)
                       ul = "";
                   if(dl == null || dl.length() ==0)
                       dl = "";
                    
                   // Upload and download paths, the integer size limit, the pm value and the
                   // extension list are packed into one settings object with the batch flag.
                   FileTransferSettings settings = new FileTransferSettings(enableBatch,ul,dl,maxLength,author,extentsion);
                   g.setSettings( settings);
                  }
            

               //------------------register to  chat server
              ChatService.register(g,g.getGroupName() );

               // The creation time is recorded only after registration, so a group that failed
               // before this point never gets one.
               g.setCreatedAt( System.currentTimeMillis());//set the time when the site is started to run

               //-------send a message to start
               StaffSession admin = AppConfig.findStaffByType(0);
               // The staff session of type 0 must exist, because its fields are read directly. The
               // "BL" message carries the session's type, account and password, the group name,
               // and a copy of the language element resolved for the newly registered group with
               // key 2 and the application language.
               Message m = new Message("BL");
               m.putAttribute("t", admin.getType() + "");
               m.putAttribute("a",admin.getAccount());
               m.putAttribute("p",admin.getPassword());
               m.putAttribute("g", g.getGroupName());
               m.addChild(LanguageManager.getInstance().resolveLanguage(ChatService.lookup(g.getGroupName()), 2,AppConfig.getLanguage()).clone());
               admin.send( m);

            return true;
  }

      
  
}
