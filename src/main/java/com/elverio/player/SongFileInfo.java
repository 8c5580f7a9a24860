package com.elverio.player;

import lib.text.accent.util.AccentStripper;

public class SongFileInfo {
	
	public String fileName;
	public String label;
	public String name;
	public String searchKey;
	
	public void parseFileName()
	{
		name = fileName.substring(0, fileName.length() - 4);
		String[] split;
		split = name.split("-");
		searchKey = AccentStripper.removeAccents(split[0].toLowerCase()).replace('đ', 'd');
	}
}
