/*
 * Accepts entry names ending in one of six media extensions. The name is lowercased first, so
 * ".MP3" also matches, and the directory argument is ignored.
 */
package com.elverio.player;

class MediaFileFilter implements jcifs.smb.SmbFilenameFilter {
	final SongIndexer outer;

	MediaFileFilter(SongIndexer songIndexer) {
		this.outer = songIndexer;
	}

	@Override
	public boolean accept(jcifs.smb.SmbFile dirPath, String name) {
		return name.toLowerCase().endsWith(".mkv") ||
				name.toLowerCase().endsWith(".vob") ||
				name.toLowerCase().endsWith(".mp4") ||
				name.toLowerCase().endsWith(".avi") ||
				name.toLowerCase().endsWith(".mid") ||
				name.toLowerCase().endsWith(".mp3");
	}
}
