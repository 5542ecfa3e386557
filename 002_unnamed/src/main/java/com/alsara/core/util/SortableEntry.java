package com.alsara.core.util;

/**
 * An item filed under a text key; entries sort by their keys in text order.
 */
public final class SortableEntry implements Comparable<SortableEntry> {
	private final String key;
	private final Object item;

	public SortableEntry(String key, Object item) {
		this.key = key;
		this.item = item;
	}

	public Object getItem() {
		return item;
	}

	public int compareTo(SortableEntry other) {
		return key.compareTo(other.key);
	}
}
