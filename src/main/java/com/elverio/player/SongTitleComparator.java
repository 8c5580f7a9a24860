/*
 * Sorts scanned song files by searchKey with String.compareTo, which is case-sensitive and works
 * by character code. SongIndexer sorts each SMB root's files this way before writing them.
 */
package com.elverio.player;

import java.util.Comparator;

class SongTitleComparator implements Comparator<SongFileInfo> {
	final SongIndexer outer;

	SongTitleComparator(SongIndexer songindexer) {
		this.outer = songindexer;
	}

	public int compareByTitle(SongFileInfo a, SongFileInfo b) {
		return a.searchKey.compareTo(b.searchKey);
	}

	@Override
	public int compare(SongFileInfo songFileInfo, SongFileInfo other) {
		return compareByTitle(songFileInfo, other);
	}
}
