package unnamed;

import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

/**
 * Sends staff clients their offline messages in pages of 25; requests from non-staff clients are
 * ignored without reply.
 */
public class PagedListHandler extends AbstractClientMessageHandler
{
    static
    {
        Logger.getLogger(PagedListHandler.class);
    }


    @Override
	public final void handle(ClientSession session, Object object)
    {
        Message msg = (Message)object;
        ChatClient fromClient = this.findUser(session, object);
        if (fromClient == null) return;

        if (!fromClient.isStaff()) return;

        ChatService server = fromClient.getGroupRef();

        // default page
        int page = 0;

        // if we have a pn parameter, use it
        if (msg.getAttribute("pn") != null)
        {
            // "pn" is 1-based: "1" selects page 0. A non-numeric value throws
            // NumberFormatException.
            String currentPage = msg.getAttribute("pn").getValue();
            // The paging is zero-indexed
            page = Integer.parseInt(currentPage) - 1;
        }


        Message replyMessage = msg.clone();
        // This value must match the page size of 25 hard-coded in the count and loop below.
        replyMessage.putAttribute("ipp", "25");/*For Offline Pager*/
        String chatrooms = "";

        chatrooms = fromClient.getStats().getEntries();

        String [] chatroomlist = chatrooms.split(",");

        Vector<OfflineMessage> tems = new Vector<OfflineMessage>();

        // The client's list is filled from the database only while it is empty. Room ids come
        // comma-separated, and ids with no matching room are skipped.
        if (fromClient.getStats().getItemCount() == 0)
        {
            for (int i = 0; i < chatroomlist.length; i++)
            {
                Room chatroom = server.findRoom(chatroomlist[i]);
                if (chatroom != null)
                {
                    CopyOnWriteArrayList<OfflineMessage> fromDatabase  = server.getDatabase().listItems(chatroom.getRoomId());
                    if (fromDatabase != null)
                        tems.addAll(fromDatabase);
                }
            }
            fromClient.getStats().setItems(tems);
        }


        fromClient.getStats().sortItems();

        int totalPageNum = 0;

        // Ceiling division with a floor of 1: 51 messages give 2 remainder 1, so 3 pages; 50 give
        // 2; 0 give 1. tp is therefore never 0.
        totalPageNum = (fromClient.getStats().getItemCount() > 0 ) ?
                       ((fromClient.getStats().getItemCount() % 25) == 0 ?  (fromClient.getStats().getItemCount() / 25) :
                        ((fromClient.getStats().getItemCount() / 25) + 1)) : 1;

        replyMessage.putAttribute("tp",""+totalPageNum);

        // A page past the end falls back to the last page.
        if (page >= totalPageNum)
        {
            page = totalPageNum - 1;
        }

        int offlineMessagePrint = 0;

        for (int i = (page * 25);
             i < fromClient.getStats().getItemCount();
             i++)
        {

            // The count includes skipped status-3 messages, so a page may list fewer than 25
            // entries while staying aligned to fixed 25-item slices.
            if (offlineMessagePrint == 25)
                break;
            OfflineMessage offlinemessage = fromClient.getStats().getItem(i);
            offlineMessagePrint++;

            int msgStatus = Integer.parseInt(offlinemessage.toXml().getAttribute("status").getValue());

            // status 3 messages are not listed
            if (msgStatus == 3)
            {
                continue;
            }

            replyMessage.addChild(offlinemessage.toXml());
        }

        fromClient.getConnection().send(replyMessage);

    }
}
