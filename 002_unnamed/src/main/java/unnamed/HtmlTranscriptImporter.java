package unnamed;

import com.alsara.core.util.FileUtil;
import com.alsara.core.util.HtmlEscaper;
import com.alsara.jchat.metadata.Transcript;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * Imports HTML transcripts from the subfolders directly below the directory and passes each parsed
 * transcript to the repository.
 */
public class HtmlTranscriptImporter {
    
    private static final Logger logger = Logger.getLogger(HtmlTranscriptImporter.class);
    private static final SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private int groupId;
    private String directory = "";
    private TextSlicer parser;
    private ChatEventAdapter repository;
    
    public HtmlTranscriptImporter(int groupId, String directory, TextSlicer parser, ChatEventAdapter repository) {
        this.groupId = groupId;
        this.directory = directory;
        this.parser = parser;
        this.repository = repository;
    }

    /**
     * Joins day and time with a space and parses them as yyyy-MM-dd HH:mm:ss. Any parse failure
     * returns 0, so that event time stays 0.
     */
    private static long parseTimestamp(String day, String tm) {
        long ct = 0;
        StringBuffer buffer = new StringBuffer();
        buffer.append(day).append(' ').append(tm);
        String dateTime = buffer.toString();
        try {
            Date dt = timestampFormat.parse(dateTime);
            ct = dt.getTime();
        } catch (Exception e) {
        }
        return ct;
    }

    /**
     * Reads table rows of five cells: day, time, from, to, body. It stops when a search position
     * turns negative, after a logout row or after 1000 rows.
     */
    private void parseTranscriptRows(Transcript entry) {
        String day = "";
        String tm = "";
        String from = "";
        String to = "";
        String body = "";
        int start = 0;
        int begin = 0;
        int end = 0;
        
        int rowCount = 0;
        
        while (true) {
            if (begin < 0 || end < 0) {
                break;
            }
            // A logout row is recorded first, and the loop ends at the next check.
            if ((from.length() == 0 && to.length() == 0 && body.indexOf("logout") != -1)) {
                break;
            }
            if (rowCount >= 1000) { break; }
            rowCount++;
            for (int i = 0; i < 5; i++) {
                // Each search starts past the previous "</td>". On the first cell end is 0, so it
                // starts at offset 5.
                start = parser.indexOfFrom("<td", end + "</td>".length());
                // begin lands just after the tag's ">", which skips any attributes inside "<td".
                begin = parser.indexOfFrom(">", start + "<td".length()) + ">".length();
                end = parser.indexOfFrom("</td>", begin);
                String s = parser.substringRange(begin, end);
                switch(i) {
                    case 0: day = s.trim(); break;
                    case 1: tm = s.trim(); break;
                    case 2: from = HtmlEscaper.unescape(s.trim()); break;
                    case 3: to = HtmlEscaper.unescape(s.trim()); break;
                    case 4: body = HtmlEscaper.unescape(s.trim()); break;
                    default: break;
                }
            }
            // Rows with empty from and to are events, and the body text picks which time they set.
            // Only rows with from, to and body all non-empty become transcript lines.
            if (from.length() == 0 && to.length() == 0
                && body.indexOf("enter the department") != -1) {
                long ct = parseTimestamp(day, tm);
                entry.setStartTime(ct);
            } else if (from.length() == 0 && to.length() == 0
                    && body.indexOf("pick up client") != -1) {
                long ct = parseTimestamp(day, tm);
                entry.setPickUpTime(ct);
            } else if (from.length() == 0 && to.length() == 0
                && body.indexOf("logout") != -1) {
                long ct = parseTimestamp(day, tm);
                entry.setEndTime(ct);
            } else if (from.length() > 0 && to.length() > 0 && body.length() > 0) {
                // 1 when the line was written by the visitor
                int fromVisitor = 0;
                // A line counts as the visitor's when from equals the visitor nick, which is set
                // from the "Visitor:" header.
                if (from.equals(entry.getVisitorNick())) {
                    fromVisitor = 1;
                }
                TranscriptEntry item = new TranscriptEntry(day, tm, from, to, body, fromVisitor);
                entry.addTranscriptContent(item);
            }
        }
    }

    public final void importAll() {
        File dir = new File(directory);
        if (!dir.exists()) {
            return;
        }
        File[] files = dir.listFiles();
        for (int i = 0; i < files.length; i++) {
            File sub = files[i];
            if (sub.isDirectory()) {
                File[] list = sub.listFiles();
                for (int j = 0; j < list.length; j++) {
                    File file = list[j];
                    String filename = file.getName();
                    // A name containing ".html" anywhere is accepted, not only one ending in it.
                    if (file.isFile() && filename.lastIndexOf(".html") != -1) {
                        String html = FileUtil.readText(file, false);
                        // Blank files are skipped without logging.
                        if (html.trim().length() <= 0) {
                            continue;
                        }
                        Transcript entry = null;
                        // A failure drops only this file. It is logged, and the loop continues.
                        try {
                            entry = new TranscriptContentCollection();
                            parser.setText(html);
                            // Each header value is the text between its label and the next "<br>".
                            // Labels must match the file exactly, including "VistorProfile:".
                            String staffName = HtmlEscaper.unescape(parser.substringBetween("Staff:", "<br>").trim());
                            String departmentName = HtmlEscaper.unescape(parser.substringBetween("Department:", "<br>").trim());
                            String visitorName = HtmlEscaper.unescape(parser.substringBetween("Visitor:", "<br>").trim());
                            String visitorIp = parser.substringBetween("IP:", "<br>").trim();
                            String visitorCountry = HtmlEscaper.unescape(parser.substringBetween("Country:", "<br>").trim());
                            String visitorProfile = HtmlEscaper.unescape(parser.substringBetween("VistorProfile:", "<br>").trim());
                            String referUrl = parser.substringBetween("Origin URL:", "<br>").trim();
                            String remark = HtmlEscaper.unescape(parser.substringBetween("Remark:", "<br>").trim());

                            // Every import gets a new random id, so importing the same file twice
                            // stores two transcripts.
                            entry.setId(UUID.randomUUID().toString());
                            entry.setGroupId(groupId);
                            entry.setStaffName(staffName);
                            entry.setDepartmentName(departmentName);
                            entry.setVisitorName(visitorName);
                            entry.setVisitorNick(visitorName);
                            entry.setVisitorIp(visitorIp);
                            entry.setVisitorCountry(visitorCountry);
                            entry.setVisitorProfile(visitorProfile);
                            entry.setReferUrl(referUrl);
                            entry.setRemark(remark);
                            
                            parseTranscriptRows(entry);
                        } catch (Exception e) {
                            logger.error("HtmlTranscriptConversion error: " + e);
                            entry = null;
                        }
                        if (entry != null) {
                            repository.onTranscript(entry);
                        }
                    }
                }
            }
        }
    }
    
}
