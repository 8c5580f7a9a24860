package com.elverio.directorychooser;

import android.content.Context;
import android.os.FileObserver;
import android.support.v4.content.AsyncTaskLoader;

import java.util.List;

/**
 * Loads a directory listing off the main thread. While started, it keeps a DirectoryObserver on
 * the folder so changes reach this loader.
 */
public class DirectoryLoader extends AsyncTaskLoader {
	private List data;
	private String path;
	private FileObserver observer;

	public DirectoryLoader(Context context, String path) {
		super(context);
		this.path = path;
	}

	@Override
	public void onCanceled(Object data) {
		onCanceledList((List) data);
	}

    public void deliverList(List list) {
        if (isReset()) {
            stopWatching(list);
        } else {
            // The old list is released only after the new one is stored. Passing the same list
            // again does not release it, and while started the observer is kept.
            List oldData = data;
            data = list;
            if (isStarted()) {
                super.deliverResult(list);
            }
            if (oldData != null && oldData != list && !isStarted()) {
                stopWatching(oldData);
            }
        }
    }

    @Override
    public void deliverResult(Object data) {
        deliverList((List) data);
    }
	
	public void onCanceledList(List list) {
		super.onCanceled(list);
		// stopWatching ignores its argument. Any call stops and drops the single observer, and onStartLoading()
		// creates a new one; a load cancelled while started keeps it.
		if (!isStarted()) {
			stopWatching(list);
		}
	}

	// Releases the directory observer once a result is no longer needed
	protected void stopWatching(List data) {
		if(observer != null) {
			observer.stopWatching();
			observer = null;
		}
	}

	@Override
	public Object loadInBackground() {
		return loadFiles();
	}

	@Override
	protected void onStartLoading() {
		if (data != null) {
			deliverList(data);
		}

		if (observer == null) {
			// Watches entries being created, deleted, moved in or out or modified, and the folder
			// itself being deleted or moved.
			observer = new DirectoryObserver(this, path, FileObserver.CREATE | FileObserver.DELETE | FileObserver.DELETE_SELF | FileObserver.MOVED_FROM | FileObserver.MOVED_TO | FileObserver.MODIFY | FileObserver.MOVE_SELF);
		}
		observer.startWatching();

		if (takeContentChanged() || data == null) {
			forceLoad();
		}
	}

	@Override
	protected void onStopLoading() {
		cancelLoad();
	}

	@Override
	protected void onReset() {
		onStopLoading();
		// Clearing data makes the next start take the data == null branch.
		if (data != null) {
			stopWatching(data);
			data = null;
		}
	}

	public List loadFiles() {
		return FileScanner.listFiles(path);
	}
}
