/*
 * Runs on a fetch-pool thread: it attaches its thread so a cancel can interrupt it, reads the
 * bytes from the cache or the location, hands them to the request, detaches and reports done or
 * failed.
 */
package com.elverio.photo;

import android.content.res.Resources;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * The fetch task of a PhotoRequest: reads the bytes for the request's location, from DiskCache
 * first when the request is cached. The location is a file path, or a resource id as text (see
 * PhotoView.setResource).
 */
class FetchTask implements Runnable {
	private final PhotoRequest request;

	FetchTask(PhotoRequest request) {
		this.request = request;
	}

	@Override
	public void run() {
		request.attachThread(Thread.currentThread());
		request.setFetchState(0);
		byte[] data = null;
		try {
			// A cache miss leaves data null and falls through to reading the location itself.
			if (request.isCached()) {
				data = ImageLoader.getInstance().diskCache.get(ImageLoader.cacheKey(request.getLocation()));
			}
			if (data == null) {
				data = readBytes();
			}
		} catch (IOException e) {
			// A missing or unreadable location, or a cancel during the read, fails the request.
			data = null;
		} catch (Resources.NotFoundException e) {
			// openRawResource throws this unchecked exception for an unknown id, so it is caught
			// apart from IOException.
			data = null;
		}
		request.setData(data);
		// Detached before the state is reported, so a cancel no longer reaches this thread once
		// the decode task may be running.
		request.attachThread(null);
		request.setFetchState(data != null ? 1 : -1);
	}

	private byte[] readBytes() throws IOException {
		InputStream in = open();
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				// Thread.interrupted also clears the flag, so a cancel's interrupt is taken once
				// and turned into the IOException that run treats as a failure.
				if (Thread.interrupted()) {
					throw new IOException("cancelled");
				}
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	private InputStream open() throws IOException {
		String location = request.getLocation();
		// Only all-digit text is a resource id: "123" opens a raw resource, "/sdcard/a.jpg" opens
		// a file.
		if (location.matches("[0-9]+")) {
			ImageTarget target = request.getTarget();
			// A resource needs the target's Resources, so a request without a target fails as a
			// missing file.
			if (target == null) {
				throw new FileNotFoundException(location);
			}
			return ((View) target).getResources().openRawResource(Integer.parseInt(location));
		}
		return new FileInputStream(location);
	}
}
