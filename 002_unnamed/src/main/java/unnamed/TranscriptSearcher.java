/*
 * Runs a transcript search over the live visitors of the group rather than stored rows. Each
 * visitor's transcript must match the group, lie strictly inside the date range and pass every
 * non-empty name, country, id, address, department and staff filter, compared without case. If
 * keywords are given, isKeyWordMatchedEvent must also accept it. Matches are keyed by the decimal
 * text of their start time, sorted, then copied into the result array from last to first.
 */
package unnamed;

import com.alsara.core.util.SortableEntry;
import com.alsara.core.util.SortedEntryList;
import com.alsara.jchat.metadata.Transcript;
import com.alsara.jchat.metadata.TranscriptContent;
import com.alsara.jchat.metadata.TranscriptSearchCondition;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Searches the in-memory transcripts of the group's current visitors. Results come out in
 * reverse of the sorted order.
 */
public final class TranscriptSearcher extends ChatEventAdapter {
    @Override
    public final Transcript[] searchTranscripts(TranscriptSearchCondition cond) {
        SortedEntryList search_list = new SortedEntryList();
        ChatClient[] arr = this.getGroup().getVisitors();
        int event_size = arr.length;

        for (int j = 0; j < event_size; j++) {
            ChatClient client = arr[j];
            if (client != null) {
                Transcript ts = client.getVisitorInfo();
                // A visitor without a transcript is skipped.
                if (ts == null) {
                    continue;
                }

                // Both date bounds are strict, so a transcript starting exactly at the begin time
                // or ending exactly at the end time is excluded; an empty condition string turns
                // its filter off.
                if (ts.getGroupId() == cond.getGroupId()
                        && ts.getStartTime() > cond.getBeginDate()
                        && ts.getEndTime() < cond.getEndDate()
                        && (cond.getVisitorName().length() <= 0 || client.getUserId()
                        .equalsIgnoreCase(cond.getVisitorName()))
                        && (cond.getVisitorCountry().length() <= 0 || client.getCountry()
                        .equalsIgnoreCase(cond.getVisitorCountry()))
                        && (cond.getUUID().length() <= 0 || client.getUuid()
                        .equalsIgnoreCase(cond.getUUID()))
                        && (cond.getVisitorIp().length() <= 0 || client.getIp()
                        .equalsIgnoreCase(cond.getVisitorIp()))
                        && (cond.getDepartmentName().length() <= 0 || ts
                        .getDepartmentName().equalsIgnoreCase(
                                cond.getDepartmentName()))
                        && (cond.getStaffName().length() <= 0 || ts
                        .getStaffName()
                        .equalsIgnoreCase(cond.getStaffName()))) {

                    boolean matchFlag = false;

                    if (cond.getSearchKeyWords().length() > 0) {
                        matchFlag = isKeyWordMatchedEvent(cond, ts);
                        if (!matchFlag) {
                            continue;
                        }
                    } else {
                        ts.getPlain();
                    }
                    this.getGroup().getFilter();
                    // Overwrites the end time of the transcript object the client holds, after the
                    // end-time test was already made.
                    ts.setEndTime(System.currentTimeMillis());
                    search_list.add(new SortableEntry(String
                            .valueOf(ts.getStartTime()), ts));
                }
            }

        }

        Collections.sort(search_list);
        ArrayList arrayList = new ArrayList<>();
        // Walking from the last index down to 0 gives the reverse of the sorted order.
        for (int i = search_list.size() - 1; i >= 0; i--) {
            SortableEntry entry = (SortableEntry) search_list.get(i);
            Object ts = entry.getItem();
            arrayList.add(ts);
        }
        Transcript[] transcriptArray = (Transcript[]) arrayList
                .toArray(new Transcript[0]);
        return transcriptArray;
    }

    /**
     * Returns true once any content line, or the transcript's question, contains the keyword text;
     * the match is case-sensitive and a transcript with no content lines never matches.
     */
    private boolean isKeyWordMatchedEvent(TranscriptSearchCondition cond, Transcript ts) {
        int size = ts.getTranscriptContentList().size();
        boolean matched = false;
        // keywords carry SQL-style % wildcards at both ends; strip them for a plain text match
        String searchKeyWords = cond.getSearchKeyWords();
        // Only one % is removed from each end, so "%x%y%" becomes "x%y" and the inner % is matched
        // as a literal character.
        if (searchKeyWords.startsWith("%")) {
            searchKeyWords = searchKeyWords.substring(1);
        }
        if (searchKeyWords.endsWith("%")) {
            searchKeyWords = searchKeyWords.substring(0, searchKeyWords.length() - 1);
        }
        for (int i = 0; i < size; i++) {
            TranscriptContent content = (TranscriptContent) ts.getTranscriptContentList().get(i);
            if (cond.getSearchKeyWords().length() <= 0) {
                matched = true;
                break;
            }
            // The question is tested inside the loop, so it is only looked at when the content
            // list has at least one line.
            if (content.getMessage().contains(searchKeyWords)
                    || ts.getQuestion().contains(searchKeyWords)) {
                matched = true;
                break;
            }
        }
        return matched;
    }
}
