package unnamed;

import com.alsara.core.util.PasswordEncoder;
import com.alsara.jchat.AppConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.logicalcobwebs.concurrent.SynchronizedInt;

/**
 * Holds a group's counters, entry lists and queued offline messages. Counters use atomic types, so
 * concurrent increments are not lost.
 */
public final class ChatStats {
    
    private int id = 0;
    private String name = "";
    private String password = "";
    private boolean encrypted = false;
    private AtomicInteger totalChats = new AtomicInteger(0);
    private AtomicInteger requests = new AtomicInteger(0);
    private String email = "";
    private long creationTime = 0;
    private long latency = 0;
    private String lastIp = "";
    
    private CopyOnWriteArrayList entries = new CopyOnWriteArrayList();
    private CopyOnWriteArrayList savedEntries = new CopyOnWriteArrayList();
    
    private SynchronizedInt pageCount = new SynchronizedInt(0);
    private SynchronizedInt replyCount= new SynchronizedInt(0);
    private AtomicLong responseTotal = new AtomicLong(0);
    private SynchronizedInt reportCount = new SynchronizedInt(0);
    private AtomicLong otherTotal = new AtomicLong(0);
    private AtomicLong totalWait = new AtomicLong(0);
    private Vector items = new Vector();
    
    /**
     * Each counter is read separately, so the values are not one consistent snapshot. Id, name,
     * totalWait, entries and items are not reported.
     */
    public final Message toReport() {
        Message root = new Message("a");
        
        root.putAttribute("tc", String.valueOf(this.totalChats.get()));
        root.putAttribute("rt", String.valueOf(this.requests.get()));
        root.putAttribute("lat", String.valueOf(this.latency));
        root.putAttribute("laip", this.lastIp);
        root.putAttribute("ct", String.valueOf(this.creationTime));
        root.putAttribute("e", this.email);
        root.putAttribute("pn", String.valueOf(this.pageCount.get()));
        root.putAttribute("rn", String.valueOf(this.replyCount.get()));
        root.putAttribute("rtut", String.valueOf(this.responseTotal.get()));
        root.putAttribute("rpt", String.valueOf(this.reportCount.get()));
        root.putAttribute("ot", String.valueOf(this.otherTotal.get()));
        
        return root;
    }
    
    /**
     * With encrypted set, the given value is compared to the stored password as is. Otherwise it
     * is first encoded as UTF-8 by the configured encoder. Both comparisons ignore case.
     */
    public final boolean checkPassword(String unencodedPassword) {
        if (this.encrypted) {
            return unencodedPassword.equalsIgnoreCase(password);
        }
        else {
            PasswordEncoder encoder = AppConfig.passwordEncoder;
            String encodedPassword = encoder.encode(unencodedPassword, "UTF-8");
            return encodedPassword.equalsIgnoreCase(password);
        }
    }
    
    /**
     * Applies the same encoding that checkPassword uses for unencrypted input.
     */
    public static String encodeUtf8(String unencodedPassword) {
        PasswordEncoder encoder = AppConfig.passwordEncoder;
        return encoder.encode(unencodedPassword, "UTF-8");
    }
    
    public final void setTotalChats(int value) {
        this.totalChats.set(value);
    }
    
    public final int getTotalChats() {
        return this.totalChats.get();
    }
    
    public final int addTotalChats(int value) {
        return this.totalChats.addAndGet(value);
    }
    
    public final void setRequests(int value) {
        this.requests.set(value);
    }
    
    public final int getRequests() {
        return this.requests.get();
    }
    
    public final int incrementRequests() {
        return this.requests.incrementAndGet();
    }
    
    /**
     * An entry already in the list is not added again, so entries stay unique in insertion order.
     */
    public final void addEntry(String entry) {
        if (!this.entries.contains(entry)) {
            this.entries.add(entry);
        }
    }
    
    /**
     * The id is stored as its decimal string, so addEntryId(7) and addEntry("7") are the same
     * entry.
     */
    public final void addEntryId(int entryId) {
        String entry = String.valueOf(entryId);
        if (!this.entries.contains(entry)) {
            this.entries.add(entry);
        }
    }
    
    /**
     * savedEntries is filled only while it is empty, so later calls keep the first snapshot. The
     * current entries are cleared on every call.
     */
    public final void snapshotEntries() {
        if (this.savedEntries.size() == 0) {
             this.savedEntries = (CopyOnWriteArrayList) this.entries.clone();
        }
        this.entries = new CopyOnWriteArrayList(); // clear
    }
    
    /**
     * Joins saved entries with commas: "3" and "7" give "3,7", and an empty list gives "". The
     * copy gives the loop a fixed view.
     */
    public final String getSavedEntries() {
        String s = "";
        ArrayList v = new ArrayList(this.savedEntries);
        for (int i = 0; i < v.size(); i++) {
            String entry = (String) v.get(i);
            if (i > 0) {
                s = s + ",";
            }
            s = s + entry;
        }
        
        return s;
    }
    
    /**
     * Same as getSavedEntries, but for the current entries.
     */
    public final String getEntries() {
        String s = "";
        ArrayList v = new ArrayList(this.entries);
        for (int i = 0; i < v.size(); i++) {
            String entry = (String) v.get(i);
            if (i > 0) {
                s = s + ",";
            }
            s = s + entry;
        }
        
        return s;
    }
    
    public final int getId() {
        return this.id;
    }
    
    public final void setId(int value) {
        this.id = value;
    }
    
    public final void setEmail(String email) {
        this.email = email;
    }
    
    public final void setCreationTime(long value) {
        this.creationTime = value;
    }
    
    public final long getLatency() {
        return this.latency;
    }
    
    public final void setLatency(long value) {
        this.latency = value;
    }
    
    public final String getLastIp() {
        return this.lastIp;
    }
    
    public final void setLastIp(String lastIp) {
        this.lastIp = lastIp;
    }
    
    public final String getName() {
        return this.name;
    }
    
    public final void setName(String name) {
        this.name = name;
    }
    
    public final void setPassword(String password) {
        this.password = password;
    }
    
    public final void setEncrypted(boolean encrypted) {
        this.encrypted = encrypted;
    }
    
    public final long getOtherTotal() {
        return this.otherTotal.get();
    }
    
    public final void setOtherTotal(long value) {
        this.otherTotal.set(value);
    }
    
    public final long addOtherTotal(long value) {
        return this.otherTotal.addAndGet(value);
    }
    
    public final int getReportCount() {
        return this.reportCount.get();
    }
    
    public final void setReportCount(int value) {
        this.reportCount.set(value);
    }
    
    public final int addReportCount(int value) {
        return this.reportCount.add(value);
    }
    
    public final long getResponseTotal() {
        return this.responseTotal.get();
    }
    
    public final void setResponseTotal(long value) {
        this.responseTotal.set(value);
    }
    
    public final long addResponseTotal(long value) {
        return this.responseTotal.addAndGet(value);
    }
    
    public final int getPageCount() {
        return this.pageCount.get();
    }
    
    public final void setPageCount(int value) {
        this.pageCount.set(value);
    }
    
    public final int addPageCount(int value) {
        return this.pageCount.add(value);
    }
    
    public final int getReplyCount() {
        return this.replyCount.get();
    }
    
    public final int addReplyCount(int value) {
        return this.replyCount.add(value);
    }
    
    public final void setReplyCount(int value) {
        this.replyCount.set(value);
    }
    
    public final long getTotalWait() {
        return this.totalWait.get();
    }
    
    public final void addTotalWait(long value) {
        this.totalWait.addAndGet(value);
    }
    
    public final void setTotalWait(long value) {
        this.totalWait.set(value);
    }
    
    /**
     * The given vector is stored, not copied, so the caller's later changes show here.
     */
    public final void setItems(Vector items) {
        this.items = items;
    }
    
    /**
     * Sorts in place, so getItem and findItem then see priority order.
     */
    public final void sortItems() {
        Collections.sort(this.items, new ItemPriorityComparator());
    }
    
    /**
     * An index outside 0 to getItemCount() - 1 throws.
     */
    public final OfflineMessage getItem(int index) {
        return (OfflineMessage) this.items.get(index);
    }
    
    /**
     * Linear search by messageId. Returns the first match in the current order, or null when none
     * matches.
     */
    public final OfflineMessage findItem(String itemId) {
        for (int i = 0; i < this.items.size(); i++) {
            OfflineMessage item = (OfflineMessage) this.items.get(i);
            if (item.messageId.equals(itemId)) {
                return item;
            }
        }
        return null;
    }
    
    public final int getItemCount() {
        return this.items.size();
    }
    
    public final void clearItems() {
        this.items.clear();
    }
}
