/*
 * Accepts file names ending in .mkv, .vob or .mp4, ignoring case. The check uses neither the
 * directory nor the stored SongListLoadTask.
 */
package com.elverio.player;

import java.io.File;
import java.io.FilenameFilter;

class VideoFileFilter implements FilenameFilter {
	final SongListLoadTask scanner;

	VideoFileFilter(SongListLoadTask songListLoadTask) {
		scanner = songListLoadTask;
	}

	@Override
	public boolean accept(File dir, String name) {
		return (name.toLowerCase().endsWith(".mkv")
				|| name.toLowerCase().endsWith(".vob") || name.toLowerCase()
					.endsWith(".mp4"));
	}
}
