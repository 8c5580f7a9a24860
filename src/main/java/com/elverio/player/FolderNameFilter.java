/*
 * SMB listing filter that accepts only entry names with no dot, which SongIndexer then treats as
 * subfolders.
 */
package com.elverio.player;

// Lọc tên thư mục
class FolderNameFilter implements jcifs.smb.SmbFilenameFilter {
	final SongIndexer outer;

	FolderNameFilter(SongIndexer songIndexer) {
		this.outer = songIndexer;
	}

	@Override
	public boolean accept(jcifs.smb.SmbFile dirPath, String name) {
		return (!name.contains("."));
	}
}
