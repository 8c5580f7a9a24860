/*
 * Accepts a file name when its lower-cased form ends in .mkv, .vob, .mp4, .avi, .mid or .mp3, so
 * "Song.MP3" passes and "song.mp3.txt" does not.
 */
package com.elverio.player;

import java.io.File;
import java.io.FilenameFilter;

class LocalMediaFileFilter implements FilenameFilter {
	final IndexBuildTask parent;
	LocalMediaFileFilter(IndexBuildTask parent) {
		this.parent = parent;
	}
	@Override
	public boolean accept(File dir, String name) {
		if (name.toLowerCase().endsWith(".mkv")
				|| name.toLowerCase().endsWith(".vob")
					|| name.toLowerCase().endsWith(".mp4")
						|| name.toLowerCase().endsWith(".avi")
							|| name.toLowerCase().endsWith(".mid")
								|| name.toLowerCase().endsWith(".mp3"))
			return true;
		else
			return false;
	}
}
