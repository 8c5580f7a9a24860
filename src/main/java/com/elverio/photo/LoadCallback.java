/*
 * The write side of a request for the two tasks: each attaches its thread, reports started, stores
 * its result, detaches and reports done or failed.
 */
package com.elverio.photo;

import android.graphics.Bitmap;

/**
 * What the fetch and decode tasks report back to a request. The fetch task reports through
 * setFetchState (0 started, 1 done, -1 failed) and attachThread; the decode task through
 * setDisplayState (same codes) and attachWorker. A null thread detaches.
 */
interface LoadCallback {
	void setData(byte[] bytes);

	void setBitmap(Bitmap bmp);

	void setFetchState(int action);

	void setDisplayState(int action);

	void attachThread(Thread thread);

	void attachWorker(Thread thread);
}
