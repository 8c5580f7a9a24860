/*
 * Accepts only names ending in lowercase ".jpg"; the match is case-sensitive, so ".JPG" is
 * rejected.
 */
package com.elverio.player;

import java.io.File;
import java.io.FilenameFilter;

class JpgFilenameFilter implements FilenameFilter {
	@Override
	public boolean accept(File file, String filename) {
		return filename.endsWith(".jpg");
	}
}
