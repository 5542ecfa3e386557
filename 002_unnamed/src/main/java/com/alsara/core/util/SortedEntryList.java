package com.alsara.core.util;

import java.util.ArrayList;

/**
 * A list of {@link SortableEntry}, sorted by Collections.sort on the entries' keys.
 */
public final class SortedEntryList extends ArrayList<SortableEntry> {
	private static final long serialVersionUID = 1L;
}
