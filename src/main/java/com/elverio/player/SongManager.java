/*
 * Singleton wrapper around song lookups implemented natively in the skplayer library, plus a
 * Java-side list of song paths. The native methods look songs up either by list position (num) or
 * by song id. getRandomIndex picks a position from the native count, while getRandomSong, getSize
 * and getTotalSize use only the Java list filled by addSong.
 */
package com.elverio.player;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class SongManager {
	private static SongManager instance = null;

	private static final Object LOCK = new Object();

	/**
	 * Holds only the paths given to addSong; the native methods do not read it.
	 */
	private final List songs;
	
	static {
		System.loadLibrary("skplayer");
	}
	
	public native int getCount();

	public native boolean isInQueueById(int id);

	public native int getId(int num);

	public native String getTitleById(int id);

	public native String getSingerById(int id);

	public native String getFileName(int num);

	public native String getTitle(int num);

	public native String getSinger(int num);

	public native void filter(String query);

	public native void setIsInQueue(int id, boolean isInQueue);
	
	public native void setInQueueId(int id, int queueId);
	
	public native int getQueueIdById(int id);

	public native String getKaraokeFileById(int id);

	public native String getFileNameById(int id);
	
	public native int findNumber(String number);
	
	public static SongManager getInstance() {
		if (instance == null) {
			instance = new SongManager();
		}
		return instance;
	}

	private SongManager() {
		songs = new ArrayList();
	}

	public void addSong(final String path) {
		songs.add(path);
	}

	/**
	 * Returns a position from 0 to count-1, or -1 when the native count is 0. getCount is called
	 * twice, so the bound is the count seen at the second call.
	 */
	public int getRandomIndex() {
		if(getCount() > 0) {
			Random random = new Random();
			return random.nextInt(getCount());
		}else {
			return -1;
		}
	}
	
	public String getRandomSong() {
		String path = null;

		// Returns null when no path has been added.
		if (songs.size() > 0) {
			Random random = new Random();
			int randomNumber = random.nextInt(songs.size());
			path = (String) songs.get(randomNumber);
		}

		return path;
	}

	public int getSize() {
		return songs.size();
	}

	public int getTotalSize() {
		return songs.size();
	}
}
