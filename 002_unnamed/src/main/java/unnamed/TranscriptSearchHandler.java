/*
 * Answers a staff member's transcript search with a page count and a hit count. handle checks that
 * the numeric id in "t" names a staff member on this same connection, finds the room named by
 * "msgr", splits "s" into two dates and keywords and parses the dates with the group's date
 * format. It fills two search conditions the same way and runs each through querySearch against
 * the group's database. The reply is a clone of the request: "r"="1" when a date fails to parse,
 * or "tp" and "tc" on success; no reply goes out when the staff check fails or the room is
 * unknown.
 */
package unnamed;

import com.alsara.jchat.AppConfig;
import com.alsara.jchat.metadata.Transcript;
import com.alsara.jchat.metadata.TranscriptSearchCondition;

import java.text.ParseException;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.log4j.Logger;

public final class TranscriptSearchHandler implements MessageHandler {

    private static Logger logger = Logger.getLogger(BotMessageHandler4.class);

    public TranscriptSearchHandler() {
        new Vector<>();
    }

    public final void handle(ClientSession connection, Object payload) {
        Message message = (Message) payload;
        String staffId = message.getAttribute("t").getValue();
        // Non-numeric "t" or "np" throws NumberFormatException before any reply is built.
        int id = Integer.parseInt(staffId);
        message.getAttribute("a");
        String searchTag = message.getAttribute("s").getValue();
        String pageSize = message.getAttribute("np").getValue();
        int numberOfPage = Integer.parseInt(pageSize);

        String beginDateValue = "";
        String endDateValue = "";
        String searchKeyWords = "";
        String staffName = "";
        String visitorName = "";
        String departmentName = "";

        StaffSession staffSession;
        Message okMessage = message.clone();

        // Both the staff lookup and the connection equality must hold; a valid id sent from
        // another connection is only logged.
        if ((staffSession = AppConfig.findStaffByType(id)) != null
                && staffSession.getConnection().equals(connection)) {
            TranscriptBucket chatRoom;
            if ((chatRoom = staffSession
                    .findRoom(message.getAttribute("msgr").getValue())) != null) {
                ChatService group = chatRoom.getGroup();
                // The first token of "s" is the begin date and the second is the end date. The
                // later tokens are the keywords, so "A B x y" searches for "x y".
                StringTokenizer st = new StringTokenizer(searchTag, " ");
                int index = 0;
                while (st.hasMoreTokens()) {
                    if (index == 0) {
                        beginDateValue = st.nextToken();
                    } else if (index == 1) {
                        endDateValue = st.nextToken();
                    } else {
                        searchKeyWords += " " + st.nextToken();
                    }
                    index++;
                }
                // With fewer than two tokens the missing date stays "", and parsing "" throws
                // ParseException, so the request gets the "r"="1" reply.
                long beginDate = 0;
                long endDate = 0;
                try {
                    Date begin = group.getFilter().getDateFormat().parse(beginDateValue);
                    Date end = group.getFilter().getDateFormat().parse(endDateValue);
                    beginDate = begin.getTime();
                    endDate = end.getTime();
                } catch (ParseException e) {
                    okMessage.putAttribute("r", "1");
                    staffSession.getConnection().send(okMessage);
                    return;
                }
                // 尋找滿足條件的摘要記錄
                MessageSearchFilter condMessage = new MessageSearchFilter();
                // The visitor, staff and department values are still the empty strings set above,
                // so only group, dates and keywords narrow the search.
                condMessage.setGroupId(group.getGroupId());
                condMessage.setBeginDate(beginDate);
                condMessage.setEndDate(endDate);
                condMessage.setVisitorName(visitorName);
                condMessage.setVisitorNick(visitorName);
                condMessage.setStaffName(staffName);
                condMessage.setDepartmentName(departmentName);
                condMessage.setKeyWords(searchKeyWords);
                KeyWordsHolder condText = new KeyWordsHolder();
                condText.setGroupId(group.getGroupId());
                condText.setBeginDate(beginDate);
                condText.setEndDate(endDate);
                condText.setVisitorName(visitorName);
                condText.setVisitorNick(visitorName);
                condText.setStaffName(staffName);
                condText.setDepartmentName(departmentName);
                condText.setKeyWords(searchKeyWords);

                Transcript messageArray[] = null;
                Transcript textArray[] = null;
                // Each query gets its own condition because querySearch rewrites the dates and
                // keywords of the object passed in.
                messageArray = querySearch(condMessage, group.getDatabase());
                textArray = querySearch(condText, group.getDatabase());

                int size = textArray.length + messageArray.length;
                int totalPage = 0;

                // Ceiling division: 25 hits with "np"=10 gives 25 % 10 = 5, so 2 + 1 = 3 pages; 20
                // hits give exactly 2. An "np" of 0 makes the modulo throw ArithmeticException.
                if (size % numberOfPage == 0) {
                    totalPage = size / numberOfPage;
                } else {
                    totalPage = size / numberOfPage + 1;
                }

                okMessage.putAttribute("tp", new StringBuilder(String.valueOf(totalPage)).toString());
                okMessage.putAttribute("tc", new StringBuilder(String.valueOf(size)).toString());
                staffSession.getConnection().send(okMessage);
            }
        } else {
            logger.error("Invalid bot message -- personal info, connection close");
            return;
        }
    }

    /**
     * Normalises the condition in place before querying. It orders the dates, extends the end by
     * one day and trims the keywords (the database wraps them in %); all rows are asked for.
     */
    private Transcript[] querySearch(TranscriptSearchCondition cond,
                                     ChatEventAdapter db) {
        // Empty result, returned without querying when the keyword pattern comes out empty.
        Transcript[] returnVal = new Transcript[0];
        long beginDate = cond.getBeginDate();
        long endDate = cond.getEndDate();
        String searchKeyWords = cond.getSearchKeyWords();
        // Reversed dates are swapped, so a request from a later date to an earlier one covers the
        // same span as the other order.
        if (beginDate > endDate) {
            long temp = beginDate;
            beginDate = endDate;
            endDate = temp;
        }
        // Pushes the end one day later, 86,400,000 ms, computed in long arithmetic.
        endDate += 24 * 60 * 60 * 1000l;
        if (!searchKeyWords.trim().equals("")) {
            searchKeyWords = searchKeyWords.trim();
            String newKeyWords = searchKeyWords;
            // Joins the non-blank tokens with %, so "x  y" (two spaces, giving an empty middle
            // token) becomes "x%y", and the checks below wrap it to "%x%y%".
            String[] kt = searchKeyWords.split(" "); // 空白分令
            for (int i = 0; i < kt.length; i++) {
                String keyword = kt[i].trim();
                if (!keyword.trim().equals("")) {
                    if (i == 0) {
                        newKeyWords = keyword;
                    }

                    else if (!newKeyWords.endsWith("%")) {
                        newKeyWords += "%" + keyword;
                    } else {
                        newKeyWords += keyword;
                    }
                }
            }
            if (newKeyWords.length() > 0) {
                if (!newKeyWords.startsWith("%")) {
                    newKeyWords = "%" + newKeyWords;
                }
                if (!newKeyWords.endsWith("%")) {
                    newKeyWords += "%";
                }
            }
            if (newKeyWords.equals("")) {
                return returnVal;
            }
        }
        cond.setBeginDate(beginDate);
        cond.setEndDate(endDate);
        cond.setKeyWords(searchKeyWords);
        // Rows 0 to Integer.MAX_VALUE ask for every match, since paging is counted by the caller.
        cond.setStartRowNumber(0);
        cond.setEndRowNumber(Integer.MAX_VALUE);
        Transcript[] senArray = db.searchTranscripts(cond);
        return senArray;
    }
}
