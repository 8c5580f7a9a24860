/*
 * Accepts file names ending in .mkv, .vob, .mp4 or .avi, ignoring case. Only the name is checked;
 * the directory and the stored SongListLoadTask are not used.
 */
package com.elverio.player;

import java.io.File;
import java.io.FilenameFilter;

class VideoFileFilterWithAvi implements FilenameFilter {
	final SongListLoadTask scanner;

	VideoFileFilterWithAvi(SongListLoadTask songListLoadTask) {
		scanner = songListLoadTask;
	}

	@Override
	public boolean accept(File dir, String name) {
		return (name.toLowerCase().endsWith(".mkv")
				|| name.toLowerCase().endsWith(".vob")
				|| name.toLowerCase().endsWith(".mp4") || name.toLowerCase()
					.endsWith(".avi"));
	}
}
