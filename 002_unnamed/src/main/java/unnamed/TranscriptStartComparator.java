/*
 * Orders transcripts by start time, earliest first; the constructor argument is ignored, and a
 * non-Transcript argument throws ClassCastException.
 */
package unnamed;

import com.alsara.jchat.metadata.Transcript;

import java.util.Comparator;

final class TranscriptStartComparator implements Comparator {
    TranscriptStartComparator(LiveHelpDao liveHelpDao) {
    }

    public final int compare(Object o1, Object o2) {
        Transcript ts1 = (Transcript) o1;
        Transcript ts2 = (Transcript) o2;
        Long l1 = Long.valueOf(ts1.getStartTime());
        Long l2 = Long.valueOf(ts2.getStartTime());
        return l1.compareTo(l2);
    }
}
