/*
 * Holds process-wide state in static fields. onCreate stores the instance, the application
 * context, the asset manager and two decoded media icons, and the public statics act as shared
 * settings and counters that are read and written elsewhere. The static getters return these
 * stored values, so they return null until onCreate has run. getNetworkInfo builds a new address
 * pair from the device info on every call.
 */
package com.elverio.player;

import android.app.Application;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.ArrayList;
import java.util.List;

public class ElveRioPlayerApplication extends Application{

	private static Context appContext;
	private static AssetManager assets;
	
	private static Bitmap audioIcon;
	private static Bitmap videoIcon;
	
	public static String searchKeyword = "";
	public static boolean boxMode = false;
	public static boolean screenMode = false;
	public static boolean dualScreenMode = false;
	public static boolean serverMode = false;
	public static int fontSize = 24;
	public static int state = 0;
	public static boolean optionFlag = false;
	public static String defaultNumber = "00000";
	public static String mainTypeCode = "6";
	public static String subTypeCode = "5";
	public static boolean settingFlag = false;
	public static int songCount = 0;
	/**
	 * The field is final, so the list object never changes; callers change only its contents.
	 */
	public static final List<Integer> groupSizes = new ArrayList<Integer>();
	public static boolean licensed = false;
	public static boolean enabled = true;
	public static boolean indexingEnabled = true;
	public static boolean hasDataDir = false;
	public static boolean keyFileCreated = false;
	public static boolean simpleKeyMode = false;
	public static boolean useDeviceId = false;
	public static boolean bootDevice = false;
	public static boolean autoStart = false;
	public static boolean lockBackKey = false;
	public static boolean selectHintSuppressed = false;
	public static boolean selectHintBlocked = false;
	public static boolean sevenDigitCodes = false;
	public static int bootDelay = 0;
	public static int lyricDelay = 0;
	/** Format of songs.dat sent for remote command 1: one "id\ttitle\tsingers" UTF-8 line a song. */
	public static int songDataFormat = 1;
	public static String dataDir = "";
	public static String boxFolder = "";
	public static String mediaRoot = "";
	public static String txtLyricPrefix = "";
	private static ElveRioPlayerApplication instance;

	/**
	 * Raw, untyped list shared across the process; the reference is final, but its contents can
	 * change.
	 */
	public static final List playlist = new ArrayList();
	
	public static Context getAppContext() {
		return appContext;
	}
	
	public static Bitmap getVideoIcon() {
		return videoIcon;
	}
	
	public static Bitmap getAudioIcon() {
		return audioIcon;
	}
	
	public static DeviceInfo getDeviceInfo() {
		return DeviceInfo.getInstance();
	}

	public static ElveRioPlayerApplication getInstance() {
		return instance;
	}

	/** The device's two network (MAC) addresses, Wi-Fi first, sent to the remote for commands 25 and 26. */
	public static NetworkInfo getNetworkInfo() {
		// A new object is built on each call, so changing its fields does not affect the device
		// info.
		NetworkInfo info = new NetworkInfo();
		info.firstAddress = getDeviceInfo().wifiMac;
		info.secondAddress = getDeviceInfo().ethernetMac;
		return info;
	}

	public static class NetworkInfo {
		public String firstAddress;
		public String secondAddress;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Set before the other fields so getInstance works as soon as onCreate starts.
		instance = this;
		
		appContext = getApplicationContext();
		assets = getAssets();
		
		// Each icon is decoded once per process and shared through getVideoIcon and getAudioIcon.
		videoIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_video);
		audioIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_audio);
	}
}
