package com.elverio.directorychooser;

import android.os.FileObserver;
import android.os.Handler;
import android.os.Looper;

class DirectoryObserver extends FileObserver{
	final DirectoryLoader owner;
	private final Handler handler = new Handler(Looper.getMainLooper());

	DirectoryObserver(DirectoryLoader owner, String path, int mask) {
		super(path, mask);
		this.owner = owner;
	}

	@Override
	public void onEvent(int event, String path) {
		// Any event, whatever its kind or file name, makes the same call. FileObserver runs this
		// on its own thread, so the call is posted to the main thread, where the loader runs.
		handler.post(new Runnable() {
			@Override
			public void run() {
				owner.onContentChanged();
			}
		});
	}
}
