/*
 * Wraps a DiskLruCache with one value per entry, storing and reading whole byte arrays by key.
 * Each method catches its IOExceptions, so callers see only null, false or a write that did
 * nothing.
 */
package com.elverio.photo;

import android.content.Context;

import com.jakewharton.disklrucache.DiskLruCache;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Keeps image bytes in a folder under the app cache directory. If opening fails, the error is only
 * printed and cache stays null; put then stores nothing, and get and contains find nothing.
 */
public class DiskCache {
	private DiskLruCache cache;

	public DiskCache(Context context, String folder, int maxSize) {
		try {
			// App version 1 and one value per key; the cache evicts least recently used entries
			// once the total size passes maxSize bytes.
			this.cache = DiskLruCache.open(getCacheFile(context, folder), 1, 1, maxSize);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private File getCacheFile(Context context, String folder) {
		String appCache = context.getCacheDir().getPath();
		return new File(appCache + File.separator + folder);
	}

	private boolean writeBytes(byte[] bytes, DiskLruCache.Editor editor) throws IOException {
		BufferedOutputStream out = null;
		try {
			out = new BufferedOutputStream(editor.newOutputStream(0), 8192);
			out.write(bytes);
			return true;
		} finally {
			if (out != null) {
				out.close();
			}
		}
	}

	public void put(String key, byte[] bytes) {
		DiskLruCache.Editor editor = null;
		if (cache == null) {
			return;
		}
		try {
			// edit returns null while another edit of the same key is open; nothing is written
			// then.
			editor = cache.edit(key);
			if (editor != null) {
				if (writeBytes(bytes, editor)) {
					editor.commit();
					// flush writes the journal so the new entry is recorded on disk at once.
					cache.flush();
				} else {
					editor.abort();
				}
			}
		}
		catch (IOException e) {
			// A failed write aborts the edit so the entry is not left half written; an error
			// during the abort is ignored.
			try {
				if(editor != null) {
					editor.abort();
				}
			} catch (IOException e2) {
			}
		}
	}

	public byte[] get(String key) {
		DiskLruCache.Snapshot snapshot = null;
		if (cache == null) {
			return null;
		}
		try {
			snapshot = cache.get(key);
			if (snapshot == null) {
				return null;
			}
			InputStream in = snapshot.getInputStream(0);
			if(in != null) {
				byte buffer[] = new byte[in.available()];
				in.read(buffer);
				in.close();

				return buffer;
			}
			return null;
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Closing the snapshot in finally releases its streams on every path, including the
			// early returns.
			if (snapshot != null) {
				snapshot.close();
			}
		}
		return null;
	}

	public boolean contains(String key) {
		DiskLruCache.Snapshot snapshot = null;
		if (cache == null) {
			return false;
		}
		try {
			snapshot = cache.get(key);
			return (snapshot != null);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (snapshot != null) {
				snapshot.close();
			}
		}

		return false;
	}
}
