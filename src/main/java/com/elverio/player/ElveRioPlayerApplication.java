package com.elverio.player;

import android.app.Application;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide state kept in static fields. The getters return null until onCreate has run.
 */
public class ElveRioPlayerApplication extends Application{

	private static Context appContext;
	private static AssetManager assets;
	
	private static Bitmap audioIcon;
	private static Bitmap videoIcon;
	
	public static String searchKeyword = "";
	public static boolean modeFlag = false;
	public static boolean stateFlag = false;
	public static boolean displayFlag = false;
	public static boolean playbackFlag = false;
	public static int fontSize = 24;
	public static int level = 0;
	public static boolean optionFlag = false;
	public static String deviceCode = "00000";
	public static String primaryValue = "6";
	public static String secondaryValue = "5";
	public static boolean settingFlag = false;
	public static int count = 0;

	/**
	 * Shared and unsynchronized; final fixes only the reference, not the contents.
	 */
	public static final List songQueue = new ArrayList();
	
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
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Stores the application context rather than an Activity, so this static reference
		// outlives no screen.
		appContext = getApplicationContext();
		assets = getAssets();
		
		// Icons are decoded once here and shared by every caller.
		videoIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_video);
		audioIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_audio);
	}
}
