/*
 * Handles a staff password change: findUser resolves the sender, the old password is checked
 * against the stored staff profile, and the new one is written to the database and the profile. A
 * ChangeStaffPwd reply carrying the numeric result is then sent and logged.
 */
package unnamed;

import org.apache.log4j.Logger;

import com.alsara.jchat.AppConfig;

public class ChangePasswordHandler extends AbstractClientMessageHandler
{
    private static String[] changePwdResults = { "CHANGPWD_SUCCESS", "CHANGPWD_OLD_PASSWD_ERROR", "CHANGPWD_ERROR" };

    static
    {
        Logger.getLogger(ChangePasswordHandler.class);
    }
    
    @Override
    public final void handle(ClientSession session, Object message)
    {
        Message msg = (Message) message;
        int result = 0;
        ChatClient user = super.findUser(session, message);
        if( user == null )
            return;
        if( !user.isStaff() )
            return;
        
        // When the path config is a PolicyRequestHandler, only users whose id AppConfig reports as
        // reserved may go on; the others get no reply.
        if( AppConfig.getPathConfig() instanceof PolicyRequestHandler && !AppConfig.isReservedName(user.getUserId()) )
            return;

        ChatService group = user.getGroupRef();
        String staffName = user.getUserId();
        String oldpwd = msg.getAttribute("o").getValue();
        String newpwd = msg.getAttribute("n").getValue();

        // result indexes changePwdResults: 0 is success, 1 is a wrong old password, and 2 covers a
        // missing staff profile or an empty new password.
        ChatStats staffProfile = group.getStaff(staffName);
        if( staffProfile == null )
            result = 2;
        else
        {
            // The old password is encoded the same way before comparison, so checkPassword sees
            // encoded text on both sides.
            if( !staffProfile.checkPassword(AppConfig.passwordEncoder.encode(oldpwd, "UTF-8")) )
                result = 1;
            else
            {
                if (newpwd.equals(""))
                    result = 2;
                else
                {
                    newpwd = ChatStats.encodeUtf8(newpwd);
                    // The database is updated before the in-memory profile, so a failing write
                    // leaves the cached password unchanged.
                    group.getDatabase().onStringEventD(staffProfile.getId(), newpwd);

                    staffProfile.setPassword(newpwd);
                }
            }
        }

        msg = new Message("ChangeStaffPwd");
        msg.putAttribute("result", (new StringBuilder(String.valueOf(result))).toString());

        // A failed send is swallowed, so the log line below is still written.
        try 
        {
            user.getConnection().send(msg);
        } 
        catch( Exception ex) 
        {
        }

        group.log.info((new StringBuilder("Change staff ")).append(staffName).append(" password result -- ").append(changePwdResults[result]).toString());
    }
}
