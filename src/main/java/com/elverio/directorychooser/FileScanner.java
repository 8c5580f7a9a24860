/*
 * Reads the folder's entries once, sorts that array in place with a comparator that ranks folders
 * before files, then copies it into a new list the caller may change; an empty folder and an
 * unreadable one both give an empty list.
 */
package com.elverio.directorychooser;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Lists one folder for DirectoryLoader: folders first, then files, each by name ignoring case.
 * An unreadable folder gives an empty list.
 */
class FileScanner {

	static List<File> listFiles(String path) {
		List<File> files = new ArrayList<File>();
		File[] entries = new File(path).listFiles();
		if (entries != null) {
			Arrays.sort(entries, new Comparator<File>() {
				@Override
				public int compare(File a, File b) {
					// A mixed pair is decided by type alone, so a folder "zeta" sorts before a
					// file "Alpha.txt".
					if (a.isDirectory() != b.isDirectory()) {
						return a.isDirectory() ? -1 : 1;
					}
					return a.getName().compareToIgnoreCase(b.getName());
				}
			});
			files.addAll(Arrays.asList(entries));
		}
		return files;
	}
}
