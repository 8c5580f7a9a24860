/*
 * Lists storage roots by taking the external storage first and then each entry directly under
 * /storage and then /mnt. An entry is kept only if it is a readable, non-empty directory that is
 * not named self. Each kept root's canonical path is recorded, so an alias that resolves to a root
 * already taken is skipped. The two finders walk this list in order and look for a fixed folder
 * name on each root.
 */
package com.elverio.player;

import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Finds the storage roots of the device: the external storage first, then every readable,
 * non-empty folder directly under /storage and /mnt that is not the same folder under another
 * name (such as /mnt/sdcard).
 */
public class StorageHelper {

	public static List<String> getKnownStoragePaths() {
		List<String> paths = new ArrayList<String>();
		// This list runs parallel to paths and holds the resolved form of each kept root for the
		// duplicate check.
		List<String> canonicalPaths = new ArrayList<String>();
		File primary = Environment.getExternalStorageDirectory();
		paths.add(primary.getAbsolutePath());
		canonicalPaths.add(canonicalPath(primary));
		for (String parent : new String[] { "/storage", "/mnt" }) {
			// listFiles gives null when the folder is missing or unreadable, so that parent is
			// passed over.
			File[] roots = new File(parent).listFiles();
			if (roots == null)
				continue;
			for (File root : roots) {
				// /storage/self only links to the primary storage.
				String[] children = root.list();
				String canonical = canonicalPath(root);
				if (root.isDirectory() && root.canRead() && children != null && children.length > 0
						&& !root.getName().equals("self") && !canonicalPaths.contains(canonical)) {
					paths.add(root.getAbsolutePath());
					canonicalPaths.add(canonical);
				}
			}
		}
		return paths;
	}

	/**
	 * The "skplayer" data folder (songlist.idx or songlist.txt, demo/) on the first storage root
	 * that has one, or null.
	 */
	public static String findSkplayerDir() {
		// Roots come in getKnownStoragePaths order, so the external storage wins over any later
		// root.
		for (String root : getKnownStoragePaths()) {
			File dir = new File(root, "skplayer");
			if (dir.isDirectory())
				return dir.getAbsolutePath();
		}
		return null;
	}

	/**
	 * The "karaoke" folders of all storage roots.
	 */
	public static List<File> findKaraokeDirs() {
		List<File> dirs = new ArrayList<File>();
		for (String root : getKnownStoragePaths()) {
			File dir = new File(root, "karaoke");
			if (dir.isDirectory())
				dirs.add(dir);
		}
		return dirs;
	}

	private static String canonicalPath(File file) {
		try {
			return file.getCanonicalPath();
		} catch (IOException e) {
			// Falling back to the absolute path means a root whose resolution fails is still
			// compared, only without alias detection.
			return file.getAbsolutePath();
		}
	}
}
