package unnamed;

import com.alsara.jchat.AppConfig;
import com.alsara.jchat.metadata.Transcript;

import java.util.Date;

import org.apache.log4j.Logger;

public class RateHandler extends AbstractClientMessageHandler
{

    @Override
    public final void handle(ClientSession session, Object envelope)
    {
        Message message = (Message)envelope;
        ChatClient user = findUser(session, envelope);
        if(user == null)
            return;
        if(!user.isVisitor())
            return;
        ChatService group = user.getGroupRef();
        if(!group.isOpen())
            return;
        ChatClient staff = user.getStaffClient();
        if(staff == null)
            return;
        if(staff.hasRecentName(user.getUserId()))
        {
            int rating = Integer.parseInt(message.getAttribute("r").getValue());
            staff.addSentCount(rating);
            staff.incrementMissedCount();
            sendRatingNotice(group, user.getRoom(), staff, user.getUserId(), user.getNickname(), user.getIp(), rating, user.getVisitorInfo(), user.getVisitorInfo().getId());
            logger.info((new StringBuilder("user ")).append(user.getUserId()).append("rating ").append(rating).toString());
        } else
        {
            logger.info("already rated, forget about him");
        }
    }

    public static void sendRatingNotice(ChatService group, Room room, ChatClient op, String customerSn, String customerName, String customerIp, int rating, Transcript transcript, String refTid)
    {
        String tid = "";
        if(transcript != null)
        {
            transcript.setRate(rating);
            tid = transcript.getId();
        }
        if(tid == "")
            tid = refTid;
        // a rating below the configured threshold is mailed to the configured recipients
        if(group.getBanConfig().getFlag() && rating < group.getBanConfig().getMaxLength())
        {
            String showSubject = (new StringBuilder("rate ")).append(rating).append(" between operator ").append(op.getUserId()).append(" and customer ").append(customerName).toString();
            String recipients = group.getBanConfig().getText();
            String recipientsArray[] = recipients.split(",");
            if(transcript != null)
            {
                String htmlTranscriptContent = transcript.getHtmlTranscriptContent(group.getAdminTemplate());
                for(int i = 0; i < recipientsArray.length; i++)
                {
                    String recipient = recipientsArray[i];
                    String adminEmail = group.getAdminEmail();
                    group.getFilter();
                    EmailMessage emailMessage = new EmailMessage(recipient, showSubject, htmlTranscriptContent, adminEmail, "text/html;charset=UTF-8", new Date(System.currentTimeMillis()), null);
                    AppConfig.mailDispatcher.enqueue(emailMessage);
                }

            } else
            if(tid != "")
            {
                transcript = group.getDatabase().getTranscript(tid);
                if(transcript != null)
                {
                    String htmlTranscriptContent = transcript.getHtmlTranscriptContent(group.getAdminTemplate());
                    for(int i = 0; i < recipientsArray.length; i++)
                    {
                        String recipient = recipientsArray[i];
                        String adminEmail = group.getAdminEmail();
                        group.getFilter();
                        EmailMessage emailMessage = new EmailMessage(recipient, showSubject, htmlTranscriptContent, adminEmail, "text/html;charset=UTF-8", new Date(System.currentTimeMillis()), null);
                        AppConfig.mailDispatcher.enqueue(emailMessage);
                    }

                }
            }
        }
        ChatStats stats = op.getStats();
        int sessions = stats.incrementRequests();
        int totals = stats.addTotalChats(rating);
        Message notice = new Message("Rate");
        notice.putAttribute("total-credits", (new StringBuilder(String.valueOf(totals))).toString());
        notice.putAttribute("rating-times", (new StringBuilder(String.valueOf(sessions))).toString());
        notice.putAttribute("staff", op.getUserId());
        notice.putAttribute("client", customerSn);
        notice.putAttribute("r", (new StringBuilder(String.valueOf(rating))).toString());
        group.broadcastToSessions(notice);
        room.broadcast(notice);
        op.removeRecentName(customerSn);
        ChatEventAdapter database = group.getDatabase();
        int groupId = group.getGroupId();
        String staffName = op.getUserId();
        group.getFilter();
        database.onTranscriptSaved(tid, groupId, staffName, customerSn, customerName, customerIp, System.currentTimeMillis(), rating);
    }

    private static Logger logger = Logger.getLogger(RateHandler.class);

}
