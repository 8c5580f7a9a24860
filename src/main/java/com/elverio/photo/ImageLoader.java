/*
 * One shared loader moves each request through two fixed pools: load takes a recycled or new
 * request and queues its fetch task, and handleState, called by the tasks, queues the decode when
 * bytes arrive, saves cached bytes once the bitmap is ready and posts every other state to the
 * main-thread handler. cancel reaches a request only by its location. The DiskCache is opened on
 * the first cached load and kept for the loader's life.
 */
package com.elverio.photo;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Loads images into ImageTargets. A request's fetch task reads the bytes on one pool, its decode
 * task makes the bitmap on another, and the states go to an ImageHandler on the main looper.
 * State codes: 1 fetch started, 2 fetched, 3 decode started, 4 bitmap ready, -1 failed.
 */
public class ImageLoader {
	private static final ImageLoader instance = new ImageLoader();

	/**
	 * Folder under the app cache directory and its size for cached loads.
	 */
	private static final String CACHE_FOLDER = "photo";
	private static final int CACHE_SIZE = 20 * 1024 * 1024;

	/**
	 * Two threads each; with an unbounded queue a ThreadPoolExecutor never starts more than its
	 * core threads, so extra tasks wait in order.
	 */
	private final ThreadPoolExecutor fetchPool = new ThreadPoolExecutor(2, 2, 1, TimeUnit.SECONDS,
			new LinkedBlockingQueue<Runnable>());
	private final ThreadPoolExecutor decodePool = new ThreadPoolExecutor(2, 2, 1, TimeUnit.SECONDS,
			new LinkedBlockingQueue<Runnable>());
	/**
	 * Finished requests kept for reuse; when full, a recycled request is dropped.
	 */
	private final BlockingQueue<PhotoRequest> requests = new LinkedBlockingQueue<PhotoRequest>(8);
	/**
	 * Built on the main looper, so its messages are handled on the UI thread whichever thread
	 * sends them.
	 */
	private final Handler handler = new ImageHandler(this, Looper.getMainLooper());
	/**
	 * Opened by the first cached load.
	 */
	DiskCache diskCache;

	private ImageLoader() {
	}

	static ImageLoader getInstance() {
		return instance;
	}

	public static PhotoRequest load(ImageTarget target, boolean cache, boolean blur, boolean circular) {
		// The first cached load needs the target to be a View, whose context opens the cache.
		if (cache && instance.diskCache == null) {
			instance.diskCache = new DiskCache(((View) target).getContext(), CACHE_FOLDER, CACHE_SIZE);
		}
		// poll does not wait: an empty pool gives null and a new request is made.
		PhotoRequest request = instance.requests.poll();
		if (request == null) {
			request = new PhotoRequest();
		}
		request.init(instance, target, cache, blur, circular);
		instance.fetchPool.execute(request.getFetchTask());
		return request;
	}

	/**
	 * Stops the request if it still loads the given location: a running task is interrupted and
	 * a queued one removed. A cancelled request is not recycled.
	 */
	public static void cancel(PhotoRequest request, String location) {
		// A target that moved on to another location since the request began leaves the request
		// running.
		if (request.getLocation().equals(location)) {
			synchronized (instance) {
				Thread thread = request.getThread();
				if (thread != null) {
					thread.interrupt();
				}
			}
			// remove takes only tasks still waiting in a queue; a running one is reached by the
			// interrupt above.
			instance.fetchPool.remove(request.getFetchTask());
			instance.decodePool.remove(request.getDecodeTask());
		}
	}

	/**
	 * Called from the tasks' threads. Fetched bytes go to the decode pool; a ready bitmap of a
	 * cached load stores its bytes in DiskCache unless they are there already. Every other state
	 * goes to the handler.
	 */
	void handleState(PhotoRequest request, int state) {
		switch (state) {
			case 2:
				decodePool.execute(request.getDecodeTask());
				break;
			case 4:
				if (request.isCached()) {
					String key = cacheKey(request.getLocation());
					// Skips rewriting bytes that were read from the cache in the first place.
					if (!diskCache.contains(key)) {
						diskCache.put(key, request.getData());
					}
				}
				handler.obtainMessage(state, request).sendToTarget();
				break;
			default:
				handler.obtainMessage(state, request).sendToTarget();
		}
	}

	void recycleRequest(PhotoRequest request) {
		request.recycle();
		requests.offer(request);
	}

	/**
	 * DiskLruCache keys allow only [a-z0-9_-]{1,64}, so a location is keyed by its MD5 in hex.
	 */
	static String cacheKey(String location) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(location.getBytes("UTF-8"));
			StringBuilder key = new StringBuilder();
			// b & 0xff makes each byte 0 to 255, so it prints as two hex digits; the 16 digest
			// bytes give a 32-character key.
			for (byte b : digest) {
				key.append(String.format("%02x", b & 0xff));
			}
			return key.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		} catch (java.io.UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}
}
