/*
 * Orders SongFileInfo items by comparing their searchKey values; any other element type throws
 * ClassCastException from the casts.
 */
package com.elverio.player;

import java.util.Comparator;

class NameComparator implements Comparator {
	final IndexBuildTask parent;
	
	NameComparator(IndexBuildTask parent) {
		this.parent = parent;
	}

	@Override
	public int compare(Object first, Object second) {
		return compareByName(
				(SongFileInfo) first,
				(SongFileInfo) second);
	}

	public int compareByName(SongFileInfo first, SongFileInfo second) {
		return first.searchKey.compareTo(second.searchKey);
	}
}
