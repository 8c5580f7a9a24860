package com.elverio.player;

// Lọc tên thư mục
class FolderNameFilter implements a.d.be {
	final SongIndexer outer;

	FolderNameFilter(SongIndexer songIndexer) {
		this.outer = songIndexer;
	}

	@Override
	public boolean a(a.d.ba dirPath, String name) {
		return (!name.contains("."));
	}
}
