package unnamed;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Holds a batch's metadata and its TcRecord items in insertion order. Neither addItem nor iterator
 * takes a lock.
 */
public final class MessageBatch {

	private int id;
	private String name = "";
	private String label = "";
	private String host = "";
	private String path = "";
	private String note = "";
	private String code = "";
	private Long timestamp = 0l;
	private Long ownerId = 0l;
	private int count = 0;
	private boolean enabled = true;
	private long size = 0;
	private ArrayList items = new ArrayList();

	/**
	 * The userName argument is stored as host. Path, note, code and ownerId stay at "" or 0 until their
	 * setters are called.
	 */
	public MessageBatch(int id, String name, String label, String userName, long startTime, int type, long waitTime, boolean initiative) {
		this.id = id;
		this.name = name;
		this.count = type;
		this.timestamp = startTime;
		this.enabled = initiative;
		this.label = label;
		this.host = userName;
		this.size = waitTime;
	}
	
	/**
	 * Iterates the live list. Adding items during iteration makes ArrayList's iterator throw
	 * ConcurrentModificationException.
	 */
	public final Iterator iterator() {
		return this.items.iterator();
	}
	
	public final void addItem(TcRecord item) {
		this.items.add(item);
	}
	
	
	public final int getId() {
		return id;
	}
	public final String getName() {
		return name;
	}
	
	public final String getLabel() {
		return label;
	}
	public final String getHost() {
		return host;
	}
	public final String getPath() {
		return path;
	}
	public final void setPath(String s) {
		this.path = s;
	}
	public final String getNote() {
		return note;
	}
	public final void setNote(String v) {
		this.note = v;
	}
	public final String getCode() {
		return code;
	}
	public final void setCode(String s) {
		this.code = s;
	}
	public final Long getTimestamp() {
		return timestamp;
	}
	public final int getCount() {
		return count;
	}
	public final Long getOwnerId() {
		return ownerId;
	}
	public final boolean isEnabled() {
		return enabled;
	}
	public final void setOwnerId(Long oid) {
		this.ownerId = oid;
	}
	public final long getSize() {
		return size;
	}


}
