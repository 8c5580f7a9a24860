package com.elverio.directorychooser;

import android.os.FileObserver;

class DirectoryObserver extends FileObserver{
	final DirectoryLoader owner;

	DirectoryObserver(DirectoryLoader owner, String path, int mask) {
		super(path, mask);
		this.owner = owner;
	}

	@Override
	public void onEvent(int event, String paths) {
		// Any event, whatever its kind or file name, makes the same call. FileObserver runs this
		// on its own thread, not the main thread.
		owner.onContentChanged();
	}
}
