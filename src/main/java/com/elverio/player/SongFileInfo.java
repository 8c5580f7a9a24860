/*
 * Derives a display name and a search key from a song file name.
 */
package com.elverio.player;

import org.apache.commons.lang3.StringUtils;

public class SongFileInfo {
	
	public String fileName;
	public String folder;
	public String name;
	public String searchKey;
	
	public void parseFileName()
	{
		// Drops the last four characters and keys on the part before the first hyphen, lowercased
		// with accents stripped. "Ánh-Ca.mp3" gives name "Ánh-Ca" and key "anh"; names shorter
		// than four characters throw.
		name = fileName.substring(0, fileName.length() - 4);
		String[] split;
		split = name.split("-");
		searchKey = StringUtils.stripAccents(split[0].toLowerCase()).replace('đ', 'd');
	}
}
