package unnamed;

import com.alsara.jchat.AppConfig;
import com.alsara.jchat.metadata.Transcript;
import com.alsara.jchat.metadata.TranscriptSearchCondition;

import java.text.ParseException;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Answers a bot's transcript search. It runs the search, replaces the room bucket's contents with
 * the hits and sends back one page of them.
 */
public final class TranscriptSearchHandler2
  implements MessageHandler
{
  private static Logger log = Logger.getLogger(BotMessageHandler4.class);
  private Vector results = new Vector();

  public final void handle(ClientSession client, Object object)
  {
    Message msg = (Message)object;

    int botId = Integer.parseInt(msg.getAttribute("t").getValue());

    msg.getAttribute("a");
    
    String keywords = msg.getAttribute("s").getValue();

    // Clients send a one-based "p". It is made zero-based here, and "pg" below turns it back to
    // one-based.
    int pageIndex = Integer.parseInt(msg.getAttribute("p").getValue()) - 1;

    int numPerPage = Integer.parseInt(msg.getAttribute("np").getValue());

    StaffSession robot = AppConfig.findStaffByType(botId);
    String beginDate = ""; String endDate = "";
    String searchKeyWords = "";
    String staffName = "";
    String visitorName = "";
    String department = "";

    Message response = msg.clone();

    // Only the bot registered under id "t" may search, and only over its own connection. Anything
    // else is logged and gets no reply.
    if ((robot != null) &&
      (robot.getConnection().equals(client)))
    {
      String groupName = msg.getAttribute("msgr").getValue();
      TranscriptBucket bucket = robot.findRoom(groupName);
      if (bucket != null)
      {
        ChatService cg = bucket.getGroup();
        // "s" is split on spaces. Token one is the begin date and token two the end date. The
        // further tokens are the search text, so "A B x y" searches for "x y".
        StringTokenizer st = new StringTokenizer(keywords, " ");
        int z = 0;
        while (st.hasMoreTokens())
        {
          if (z == 0)
            beginDate = st.nextToken();
          else if (z == 1)
            endDate = st.nextToken();
          else
            searchKeyWords += " " + st.nextToken();
          z++;
        }
        // Both dates must parse with the group filter's format.
        long bgDate = 0L; long edDate = 0L;
        try
        {
          Date beginDate_t = cg.getFilter().getDateFormat().parse(beginDate);
          Date endDate_t = cg.getFilter().getDateFormat().parse(endDate);
          bgDate = beginDate_t.getTime();
          edDate = endDate_t.getTime();
        }
        catch (ParseException e)
        {
          // A parse failure sends a copy of the request with r=1, and no search runs.
          response.putAttribute("r","1");
          robot.getConnection().send(response);
          return;
        }
        MessageSearchFilter messageFilter = new MessageSearchFilter();

        messageFilter.setGroupId(cg.getGroupId());
        messageFilter.setBeginDate(bgDate);
        messageFilter.setEndDate(edDate);
        messageFilter.setVisitorName(visitorName);
        messageFilter.setVisitorNick(visitorName);
        messageFilter.setStaffName(staffName);
        messageFilter.setDepartmentName(department);
        messageFilter.setKeyWords(searchKeyWords);

        KeyWordsHolder k = new KeyWordsHolder();

        k.setGroupId(cg.getGroupId());
         k.setBeginDate(bgDate);
         k.setEndDate(edDate);
         k.setVisitorName(visitorName);
         k.setVisitorNick(visitorName);
         k.setStaffName(staffName);
         k.setDepartmentName(department);
         k.setKeyWords(searchKeyWords);


        // The same criteria go through two condition types, and the hits are joined with
        // messageResults first. Each holder is used once because searchTranscripts rewrites it in
        // place.
        Transcript[] messageResults = searchTranscripts(messageFilter, cg.getDatabase());
        Transcript[] keyWordsResults = searchTranscripts(k, cg.getDatabase());
        Transcript[] transcripts = new Transcript[messageResults.length + 
          keyWordsResults.length];
        System.arraycopy(messageResults, 0, transcripts, 0, 
          messageResults.length);

        System.arraycopy(keyWordsResults, 0, transcripts, messageResults.length, keyWordsResults.length);
        // The instance-level vector is cleared first so hits from an earlier call are not carried
        // into this one.
        this.results.clear();

        for (int i = 0; i < transcripts.length; i++) {
          this.results.add(transcripts[i]);
        }

        transcripts = (Transcript[])this.results.toArray(new Transcript[0]);

        // The bucket is replaced, not merged, so it holds only this search's hits.
        bucket.clearTranscripts();

        int count = transcripts.length;
        for (int x = 0; x < count; x++) {
          bucket.addTranscript(transcripts[x]);
        }

        response.addChild(buildPageResponse(numPerPage, pageIndex, 
          bucket.getTranscripts()));

        response.putAttribute("g", cg.getGroupName());
        // "p" in the reply now carries the server port, overwriting the page number copied from
        // the request.
        response.putAttribute("p", 
          new StringBuilder().append(AppConfig.primaryServerPort).append("").toString());
        response.putAttribute("sa", 
          AppConfig.primaryHost);

        int pg = 0;
        // pg rounds up: 23 hits at 10 per page gives 3. numPerPage must be positive, since 0
        // throws ArithmeticException here.
        if (count % numPerPage == 0)
          pg = count / numPerPage;
        else {
          pg = count / numPerPage + 1;
        }
        // Reported page is one-based and capped at pg. Request p=5 with 3 pages gives 3, p=2 gives
        // 2, and no hits gives 0.
        if (pageIndex >= pg)
          pageIndex = pg;
        else {
          pageIndex++;
        }
        response.putAttribute("pg", new StringBuilder().append(pageIndex).append("").toString());
        robot.getConnection().send(response);
      }
    }
    else
      log.error("Invalid bot message -- personal info, connection close");
  }

  /**
   * Rewrites the condition in place before querying. It orders the bounds, extends the end by one
   * day and trims the words (the database wraps them in %); all rows are asked for.
   */
  private Transcript[] searchTranscripts(TranscriptSearchCondition tsc, ChatEventAdapter db)
  {
    Transcript[] searchResults = new Transcript[0];
    long beginTimeLong = tsc.getBeginDate();
    long endTimeLong = tsc.getEndDate();
    String searchKeyWords = tsc.getSearchKeyWords();
    // A reversed range is swapped rather than rejected.
    if (beginTimeLong > endTimeLong) {
      long tempValue = beginTimeLong;
      beginTimeLong = endTimeLong;
      endTimeLong = tempValue;
    }

    // 86,400,000 ms is 24 h, so the whole day named by the end date is included.
    endTimeLong += 86400000L;

    // Blank keywords are passed on as they are, with no pattern built.
    if (!searchKeyWords.trim().equals("")) {
      searchKeyWords = searchKeyWords.trim();
      String temp = "";
      // Empty entries from repeated spaces are skipped. "refund  late" becomes "%refund%late%".
      String[] keys = searchKeyWords.split(" ");
      for (int i = 0; i < keys.length; i++) {
        String next = keys[i].trim();
        if (!next.trim().equals(""))
        {
          if (i == 0)
            temp = next;
          else if (!temp.endsWith("%"))
            temp = new StringBuilder().append(temp).append("%").append(next)
              .toString();
          else {
            temp = new StringBuilder().append(temp).append(next).toString();
          }
        }
      }
      if (temp.length() > 0)
      {
        if (!temp.startsWith("%"))
          temp = new StringBuilder().append("%").append(temp).toString();
        if (!temp.endsWith("%"))
          temp = new StringBuilder().append(temp).append("%").toString();
      }
      if (temp.equals("")) {
        return searchResults;
      }
    }
    tsc.setBeginDate(beginTimeLong);

    tsc.setEndDate(endTimeLong);

    tsc.setKeyWords(searchKeyWords);
    tsc.setStartRowNumber(0);
    tsc.setEndRowNumber(Integer.MAX_VALUE);

    searchResults = db.searchTranscripts(tsc);

    return searchResults;
  }

  /**
   * One "t" child of a "Search" reply: the transcript's attributes as the clients read them.
   */
  static Message transcriptItem(Transcript transcript)
  {
    Message item = new Message("t");
    item.putAttribute("sid", transcript.getId());
    item.putAttribute("psid", transcript.getParentSessionId());
    item.putAttribute("userid", transcript.getVisitorName());
    item.putAttribute("nk", transcript.getVisitorNick());
    item.putAttribute("country", transcript.getVisitorCountry());
    item.putAttribute("ip", transcript.getVisitorIp());
    item.putAttribute("p", transcript.getVisitorProfile());
    item.putAttribute("st", new StringBuilder().append(transcript.getStartTime()).append("").toString());
    item.putAttribute("pt", new StringBuilder().append(transcript.getPickUpTime()).append("").toString());
    item.putAttribute("et", new StringBuilder().append(transcript.getEndTime()).append("").toString());
    item.putAttribute("r", transcript.getDepartmentName());
    item.putAttribute("staff", transcript.getStaffName());
    item.putAttribute("rm", transcript.getRemark());
    item.putAttribute("l", transcript.getReferUrl());
    item.putAttribute("bt", transcript.getBrowserType());
    item.putAttribute("dr", transcript.getDisplayResoultion());
    item.putAttribute("rt", new StringBuilder().append(transcript.getRate()).append("").toString());
    item.putAttribute("tn", new StringBuilder().append(transcript.getTranscriptNum()).append("").toString());
    item.putAttribute("q", 
      transcript.getQuestion());
    item.putAttribute("srt", 
      new StringBuilder().append(transcript.getStaffResponseTimes()).append("").toString());
    item.putAttribute("srtut", 
      new StringBuilder().append(transcript.getStaffResponseTotalUsedTime()).append("").toString());
    return item;
  }

  /**
   * Builds one "Search" page. tp is the page count, pn the zero-based index used, rp the rows per
   * page, and there is one "t" child per transcript.
   */
  private Message buildPageResponse(int rowsPerPage, int pageIndex, Transcript[] transcripts)
  {
    Message rep = new Message("Search");
    try {
      int totals = transcripts.length;
      // Ceiling division: 23 rows at 10 per page gives 4 pages.
      int pageCount = totals / rowsPerPage;
      if (pageCount * rowsPerPage != totals) {
        pageCount++;
      }
      if ((pageIndex < 0) || (pageCount <= 1))
        pageIndex = 0;
      int end;
      if (pageIndex * rowsPerPage + rowsPerPage < totals)
        end = pageIndex * rowsPerPage + rowsPerPage;
      else {
        end = totals;
      }
      int start;
      // An index past the last page starts at the last page's first row. With 23 rows and index 7
      // that is rows 20 to 22, while pn still says 7.
      if (pageIndex > pageCount - 1) {
        start = rowsPerPage * (pageCount - 1);
      }
      else
        start = rowsPerPage * pageIndex;
      rep.putAttribute("tp", String.valueOf(pageCount));
      rep.putAttribute("pn", String.valueOf(pageIndex));
      rep.putAttribute("rp", String.valueOf(rowsPerPage));
      for (int i = start; i < end; i++) {
        Transcript transcript = transcripts[i];
        Message item = transcriptItem(transcript);
        rep.addChild(item);
      }
    } catch (Exception ex) {
      // With no transcripts, start becomes negative and indexing throws, so an empty result ends
      // here with all three attributes set to 0.
      rep.putAttribute("tp", String.valueOf(0));
      rep.putAttribute("pn", String.valueOf(0));
      rep.putAttribute("rp", String.valueOf(0));
    }
    return rep;
  }
}
