/*
 * Holds one transcript's metadata and its TcRecord items in the order they were added. The
 * constructor fixes the identity fields and times, and setters fill location and end time later.
 * StartMonitorHandler walks iterator() to copy each record into a reply.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Iterator;

public final class MessageBatch {

	private int id;
	private String transcriptId = "";
	private String fromUser = "";
	private String toUser = "";
	private String country = "";
	private String city = "";
	private String timezone = "";
	private Long startTime = 0l;
	private Long endTime = 0l;
	private int type = 0;
	private boolean initiative = true;
	private long waitTime = 0;
	/**
	 * Raw list of TcRecord items. Each one is cast back to TcRecord by callers of iterator().
	 */
	private ArrayList items = new ArrayList();

	/**
	 * Country, city, timezone and endTime stay at "" or 0 until their setters are called.
	 */
	public MessageBatch(int id, String transcriptId, String fromUser, String toUser, long startTime, int type, long waitTime, boolean initiative) {
		this.id = id;
		this.transcriptId = transcriptId;
		this.type = type;
		this.startTime = startTime;
		this.initiative = initiative;
		this.fromUser = fromUser;
		this.toUser = toUser;
		this.waitTime = waitTime;
	}
	
	/**
	 * Returns the live list iterator, so adding items during a walk makes ArrayList throw
	 * ConcurrentModificationException.
	 */
	public final Iterator iterator() {
		return this.items.iterator();
	}
	
	public final void addItem(TcRecord item) {
		this.items.add(item);
	}
	
	
	/**
	 * Returns the id passed first to the constructor.
	 */
	public final int getGroupId() {
		return id;
	}
	public final String getTranscriptId() {
		return transcriptId;
	}
	
	public final String getFromUser() {
		return fromUser;
	}
	public final String getToUser() {
		return toUser;
	}
	public final String getCountry() {
		return country;
	}
	public final void setCountry(String country) {
		this.country = country;
	}
	public final String getCity() {
		return city;
	}
	public final void setCity(String city) {
		this.city = city;
	}
	public final String getTimezone() {
		return timezone;
	}
	public final void setTimezone(String timezone) {
		this.timezone = timezone;
	}
	public final Long getStartTime() {
		return startTime;
	}
	public final int getType() {
		return type;
	}
	public final Long getEndTime() {
		return endTime;
	}
	public final boolean isInitiative() {
		return initiative;
	}
	/**
	 * Takes a boxed Long, so a null end time is possible and getEndTime then returns null.
	 */
	public final void setEndTime(Long endTime) {
		this.endTime = endTime;
	}
	public final long getWaitTime() {
		return waitTime;
	}


}
