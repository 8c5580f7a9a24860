/*
 * Accepts directory entries whose names contain no dot, plus an entry named com.elverio in any
 * letter case.
 */
package com.elverio.player;

import java.io.File;
import java.io.FilenameFilter;

class FolderFilter implements FilenameFilter {
	final IndexBuildTask parent;
	FolderFilter(IndexBuildTask parent) {
		this.parent = parent;
	}
	@Override
	public boolean accept(File dir, String name) {
		if (!name.contains(".")
				|| name.equalsIgnoreCase("com.elverio"))
			return true;
		else
			return false;
	}
}
