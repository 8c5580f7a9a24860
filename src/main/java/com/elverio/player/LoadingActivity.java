/*
 * Shows a muted, looping intro video on a SurfaceView while onCreate runs a startup gate. The gate
 * copies bundled assets to external storage, hashes them together with the app label and the
 * native getAPI string, and compares the results against values from the native library. It then
 * looks for a device-derived key file and starts SongListLoadTask or KeyCheckTask, or finishes the
 * activity. surfaceCreated builds the MediaPlayer, and onCompletion replays the video; when
 * authPending is set, the next completion instead releases the player and calls readyToGo. go()
 * moves to MainActivity once canGo() is true, and videoPath must be set in onCreate before the
 * surface callback reads it.
 */
package com.elverio.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class LoadingActivity extends Activity implements
		MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener,
		MediaPlayer.OnVideoSizeChangedListener, SurfaceHolder.Callback {

	static {
		// Runs once when the class loads; every native method below resolves against this library,
		// so a missing library fails class initialization before onCreate runs.
		System.loadLibrary("skplayer");
	}
	/**
	 * Created in surfaceCreated and released and nulled in go, onDestroy and the authPending
	 * branch of onCompletion, which is why every later use checks for null.
	 */
	private MediaPlayer mediaPlayer;
	private String videoPath;
	/**
	 * Holds the background image bytes after the bit transform in onCreate; only its digest
	 * survives, in fileHash.
	 */
	private byte[] videoData;
	private SurfaceView surfaceView;
	private SurfaceHolder surfaceHolder;
	/**
	 * Set by whichever of onPrepared or onVideoSizeChanged first sees positive dimensions, so the
	 * surface's fixed size is applied at most once per activity instance.
	 */
	private boolean sizeApplied;
	/**
	 * Hex MD5 of the 10240-byte window of the intro file that ends at 1000*1024 bytes, or null
	 * when MD5 is unavailable.
	 */
	private String introHash;
	/**
	 * apiHash, fileHash and labelHash are filled in onCreate, compared with getString5, getString4
	 * and getString6, and later passed to readyToGo as apiHash and fileHash + labelHash.
	 */
	String apiHash;
	String fileHash;
	String labelHash;
	String appDir;
	/**
	 * onCreate resets it to 0; prepareIntroVideo sets it to the file length or sums it while
	 * copying, and onCreate compares it with getInt1().
	 */
	private int fileSize;
	int loopCount;
	/**
	 * When true, onCompletion returns at once, so the video stays stopped instead of looping;
	 * onCreate clears it.
	 */
	boolean paused;
	/**
	 * Switches the next completion from replaying the video to the package-name check and
	 * readyToGo; onCreate clears it.
	 */
	boolean authPending;

	/**
	 * An existing intro file is never recopied: its length becomes fileSize and the 10240 bytes at
	 * offset 1013760 are hashed (1013760 + 10240 = 1024000 = 1000*1024). Otherwise the intro4.mp4
	 * asset is copied and fileSize accumulates. Exceptions are swallowed, leaving fileSize at
	 * whatever it had reached.
	 */
	private void prepareIntroVideo() {
		OutputStreamWriter writer = new OutputStreamWriter(System.out);
		try {
			writer.close();
		} catch (IOException e) {
		}
		// The getString7 prefix under the storage root is the same folder used for the background
		// image and the key files.
		videoPath = Environment.getExternalStorageDirectory().getAbsolutePath()
				+ getString7() + getString8();
		File f = new File(videoPath);
		if (f.exists()) {
			fileSize = (int) f.length();
			try {
				RandomAccessFile raf = new RandomAccessFile(f, "r");
				byte[] data = new byte[10240];
				raf.seek(1013760L);
				// A short read leaves the rest of the array zero, and those zeros still go into
				// the digest.
				raf.read(data);
				try {
					MessageDigest digest = MessageDigest.getInstance("MD5");
					digest.update(data);
					byte[] m = digest.digest();
					introHash = PlayerUtils.toHexString(m);
				} catch (NoSuchAlgorithmException e) {
					introHash = null;
				}
				raf.close();
				// Returning here skips the asset copy below.
				return;
			} catch (Exception e) {
			}
			return;
		}
		try {
			InputStream in = getAssets().open("intro4.mp4");
			OutputStream out = new FileOutputStream(f);
			byte[] buffer = new byte[10240];
			int read;
			while ((read = in.read(buffer)) > 0) {
				fileSize += read;
				out.write(buffer, 0, read);
				// Equality rather than >= means the hash is taken only when a chunk ends exactly
				// at 1024000; with full 10240-byte reads that is the 100th chunk (100 * 10240 =
				// 1024000).
				if (fileSize == 1000 * 1024) {
					try {
						MessageDigest digest = MessageDigest.getInstance("MD5");
						digest.update(buffer);
						byte[] m = digest.digest();
						introHash = PlayerUtils.toHexString(m);
					} catch (NoSuchAlgorithmException e) {
						introHash = null;
					}
				}
			}
			out.flush();
			out.close();
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds a dialog that cannot be cancelled by back or by touch outside, shows the given code
	 * after the authentication_error text, and hands the OK button to LoadingDismissListener.
	 */
	final void showAuthError(int code) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);
		builder.setTitle(R.string.app_name)
				.setMessage(
						getString(R.string.authentication_error)
								+ ": "
								+ String.valueOf(code)
								+ ". Truy cập support.example hoặc gửi email tới help@support.example để được hỗ trợ.");
		builder.setPositiveButton(R.string.ok, new LoadingDismissListener(this));
		Dialog dialog = builder.create();
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	/**
	 * Copies the score and background assets only when the destination file is missing. onCreate
	 * later reads and hashes the background file into fileHash, so this has to run before that
	 * step.
	 */
	private void copyScoreAndBackground() {
		String path = Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/com.elverio/score.mp3";
		File f = new File(path);
		if (!f.exists()) {
			try {
				InputStream in = getAssets().open("skplayer_score.mp3");
				OutputStream out = new FileOutputStream(f);
				byte[] buffer = new byte[10240];
				int read;
				while ((read = in.read(buffer)) > 0) {
					out.write(buffer, 0, read);
				}
				out.flush();
				out.close();
				in.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		path = Environment.getExternalStorageDirectory().getAbsolutePath()
				+ getString7() + getString9();
		f = new File(path);
		if (!f.exists()) {
			try {
				InputStream in = getAssets().open("skplayer_bg.jpg");
				OutputStream out = new FileOutputStream(f);
				byte[] buffer = new byte[10240];
				int read;
				while ((read = in.read(buffer)) > 0) {
					out.write(buffer, 0, read);
				}
				out.flush();
				out.close();
				in.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The declarations from here down are implemented in the library loaded by the static block;
	 * in this class their results are only compared, hashed or used as path parts.
	 */
	private native boolean canGo();

	final native boolean check(String rootDir);

	private native String getAPI();

	private native int getInt1();

	final native int getInt2(int d);

	private native String getString1();

	final native String getString10();

	private native String getString2();

	private native String getString3();

	private native String getString4();

	private native String getString5();

	private native String getString6();

	final native String getString7();

	private native String getString8();

	private native String getString9();

	final native void readyToGo(String rootDir, String appHash, String sign,
			Object o);

	final native byte[] transform(byte[] data, int l);

	/**
	 * Dialog saying the app does not support this device; it cannot be cancelled, so the only way
	 * out is the OK button, which goes to LoadingFinishListener.
	 */
	public void alert() {
		OutputStreamWriter writer = new OutputStreamWriter(System.out);
		try {
			writer.close();
		} catch (IOException e) {
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);
		builder.setTitle(R.string.app_name).setMessage(
				"Ứng dụng không hỗ trợ thiết bị này.");
		builder.setPositiveButton(R.string.ok, new LoadingFinishListener(this));
		Dialog dialog = builder.create();
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	public native String getEthernetMACAddress();

	public native int getLimit();

	public native String getWifiMACAddress();

	/**
	 * Does nothing unless canGo() is true, so callers may call it repeatedly. It stops and
	 * releases the intro player before starting MainActivity, and finish() keeps the loading
	 * screen off the back stack.
	 */
	public void go() {
		OutputStreamWriter writer = new OutputStreamWriter(System.out);
		try {
			writer.close();
		} catch (IOException e) {
		}
		if (canGo()) {
			if (mediaPlayer != null) {
				mediaPlayer.stop();
				mediaPlayer.reset();
				mediaPlayer.release();
				mediaPlayer = null;
			}
			Intent intent = new Intent(LoadingActivity.this, MainActivity.class);
			startActivity(intent);
			finish();
		}
	}

	public native void initData(int songCount, int[] groupSizes, int groupCount, String idxPath,
			String datPath);

	/**
	 * Left empty so back cannot leave the loading screen during the checks.
	 */
	@Override
	public void onBackPressed() {
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		OutputStreamWriter writer = new OutputStreamWriter(System.out);
		try {
			writer.close();
		} catch (IOException e) {
		}
		// A paused activity leaves the player stopped: loopCount is not advanced and the video is
		// not restarted.
		if (paused) {
			return;
		}
		loopCount++;
		// This branch releases the player without replaying. It compares the package name's MD5
		// against the fixed 16-byte table, then calls check() and readyToGo with this activity as
		// the last argument. If MD5 is unavailable, licensed is cleared.
		if (authPending) {
			loopCount = 0;
			if (mediaPlayer != null) {
				mediaPlayer.reset();
				mediaPlayer.release();
				mediaPlayer = null;
			}
			String packageName = getPackageName();
			try {
				MessageDigest digest = MessageDigest.getInstance("MD5");
				digest.update(packageName.getBytes());
				byte[] m = digest.digest();
				// expected MD5 of the package name:
				// 29 93 1b ff 87 49 eb 0b 37
				// f4 72 a4 27 36 f3 5f
				if (m[0] == 0x29 && m[1] == (byte) 0x93 && m[2] == 0x1B
						&& m[3] == (byte) 0xFF && m[4] == (byte) 0x87
						&& m[5] == (byte) 0x49 && m[6] == (byte) 0xEB
						&& m[7] == 0x0B && m[8] == 0x37 && m[9] == (byte) 0xF4
						&& m[10] == (byte) 0x72 && m[11] == (byte) 0xA4
						&& m[12] == 0x27 && m[13] == 0x36
						&& m[14] == (byte) 0xF3 && m[15] == 0x5F) {
					if (check(Environment
							.getExternalStorageDirectory().getAbsolutePath()
							+ getString7())) {
						readyToGo(
								Environment.getExternalStorageDirectory()
										.getAbsolutePath() + getString7(),
								apiHash, fileHash + labelHash, this);

					}
				}
			} catch (NoSuchAlgorithmException e) {
				ElveRioPlayerApplication.licensed = false;
			}
		} else {
			// stop and reset return the player to the idle state, where setDataSource is allowed
			// again; setDisplay reattaches the surface. If either call throws, the method returns
			// without replaying.
			if (mediaPlayer != null) {
				try {
					mediaPlayer.stop();
					mediaPlayer.reset();
					mediaPlayer.setDisplay(surfaceHolder);
				} catch (Exception e) {
					e.printStackTrace();
					return;
				}
				try {
					mediaPlayer.setDataSource(videoPath);
					mediaPlayer.setOnCompletionListener(this);
					mediaPlayer.setOnPreparedListener(this);
					mediaPlayer.setOnVideoSizeChangedListener(this);
					// prepareAsync leads to onPrepared, which starts playback again; that closes
					// the replay loop.
					mediaPlayer.prepareAsync();
				} catch (Exception e) {
				}
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ElveRioPlayerApplication.state = 0;
		paused = false;
		fileSize = 0;
		loopCount = 0;
		authPending = false;
		// Keeps the screen on; the flag is added before super.onCreate and setContentView.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome);
		surfaceView = findViewById(R.id.surfaceView);
		surfaceView.getHolder().addCallback(this);
		OutputStreamWriter writer = new OutputStreamWriter(System.out);
		try {
			writer.close();
		} catch (IOException e) {
		}

		// For the three listed models the activity marks a boot device and persists a "boot"
		// preference. It then blocks the main thread for bootDelay and zeroes bootDelay, so later
		// launches in the same process do not wait again.
		if (ElveRioPlayerApplication.getDeviceInfo().model
				.equalsIgnoreCase("SMK-A")
				|| ElveRioPlayerApplication.getDeviceInfo().model
						.equalsIgnoreCase("MK-8509-ZD-A")
				|| ElveRioPlayerApplication.getDeviceInfo().model
						.equalsIgnoreCase("MK-8509-ZD-B")) {
			ElveRioPlayerApplication.bootDevice = true;
			SharedPreferences preferences = PreferenceManager
					.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean("boot", true);
			editor.commit();
			try {
				Thread.sleep(ElveRioPlayerApplication.bootDelay);
			} catch (Exception e) {
				e.printStackTrace();
			}
			ElveRioPlayerApplication.bootDelay = 0;
		}
		// Only for this manufacturer is lyricDelay set, to 50.
		if (ElveRioPlayerApplication.getDeviceInfo().manufacturer
				.equalsIgnoreCase("Hisilicon")) {
			ElveRioPlayerApplication.lyricDelay = 50;
		}
		String wifi = getWifiMACAddress();
		String lan = getEthernetMACAddress();
		// Both native MAC lookups are compared with "unknown" case-insensitively; Wi-Fi is
		// switched on only when both match.
		if ("unknown".equalsIgnoreCase(wifi)
				&& "unknown".equalsIgnoreCase(lan)) {
			WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			wifiManager.setWifiEnabled(true);
		}
		appDir = Environment.getExternalStorageDirectory().getAbsolutePath()
				+ "/com.elverio";
		// mkdir creates a single level, so appDir must exist before the photo, video and temp
		// subfolders below can be made.
		File dir = new File(appDir);
		if (!dir.exists()) {
			dir.mkdir();
		}
		dir = new File(Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/com.elverio/photo");
		if (!dir.exists()) {
			dir.mkdir();
		}
		dir = new File(Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/com.elverio/video");
		if (!dir.exists()) {
			dir.mkdir();
		}
		dir = new File(Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/com.elverio/temp");
		if (!dir.exists()) {
			dir.mkdir();
		}
		prepareIntroVideo();
		copyScoreAndBackground();
		// licensed is set only on a match and is never cleared here, so an earlier true value
		// carries over.
		if (fileSize == getInt1()) {
			ElveRioPlayerApplication.licensed = true;
		}
		// Only on this path is the surface made visible and the remaining checks run.
		if (ElveRioPlayerApplication.licensed) {
			surfaceView.setVisibility(View.VISIBLE);
			// Each line is lowercased and stripped of spaces. If any line contains getString2 or
			// getString3, onCreate returns with no task started and the activity left open.
			File f = new File(getString1());
			if (f.exists()) {
				try {
					InputStream is = new FileInputStream(f);
					InputStreamReader isr = new InputStreamReader(is, "UTF-8");
					BufferedReader reader = new BufferedReader(isr);
					String line;
					while ((line = reader.readLine()) != null) {
						line = line.toLowerCase();
						line = line.replace(" ", "");
						if (line.contains(getString2())
								|| line.contains(getString3())) {
							is.close();
							isr.close();
							reader.close();
							return;
						}
					}
					is.close();
					isr.close();
					reader.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			try {
				// Every byte goes through toggleHighBit and then toggleLowBit before md5Hex; the
				// app label below gets the same treatment.
				byte[] data = getAPI().getBytes();
				for (int i = 0; i < data.length; i++) {
					data[i] = PlayerUtils.toggleHighBit(data[i]);
					data[i] = PlayerUtils.toggleLowBit(data[i]);
				}
				apiHash = PlayerUtils.md5Hex(data);
				data = getString(getApplicationInfo().labelRes).getBytes();
				for (int i = 0; i < data.length; i++) {
					data[i] = PlayerUtils.toggleHighBit(data[i]);
					data[i] = PlayerUtils.toggleLowBit(data[i]);
				}
				labelHash = PlayerUtils.md5Hex(data);
				f = new File(Environment.getExternalStorageDirectory()
						.getAbsolutePath()
						+ getString7() + getString9());
				videoData = new byte[(int) f.length()];
				try {
					FileInputStream fis = new FileInputStream(f);
					fis.read(videoData);
					fis.close();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				// flip bit 4 of every byte, then keep the larger byte of each
				// pair (i, half + i) in the first half
				for (int i = 0; i < videoData.length; i++) {
					// For example, 0x35 has bit 4 set and becomes 0x25, while 0x05 becomes 0x15
					// (239 clears only the 16 bit).
					if ((videoData[i] & 16) > 0) {
						videoData[i] &= 239;
					} else {
						videoData[i] |= 16;
					}
				}
				// Bytes compare as signed Java values, so 0x80 (-128) counts as smaller than 0x7F.
				// For a 5-byte array, half is 2: the pairs are (0,2) and (1,3), and index 4 is
				// untouched.
				for (int i = 0; i < videoData.length / 2; i++) {
					if (videoData[i] < videoData[videoData.length / 2 + i]) {
						byte temp = videoData[i];
						videoData[i] = videoData[videoData.length / 2 + i];
						videoData[videoData.length / 2 + i] = temp;
					}
				}
				fileHash = "";
				try {
					MessageDigest digest = MessageDigest.getInstance("MD5");
					digest.update(videoData);
					byte[] m = digest.digest();
					fileHash = PlayerUtils.toHexString(m);
				} catch (NoSuchAlgorithmException e) {
					e.printStackTrace();
				}
				// Both the background digest and apiHash must match the native strings; any failed
				// step in this chain ends in finish().
				if (fileHash.equalsIgnoreCase(getString4())
						&& apiHash.equalsIgnoreCase(getString5())) {
					if (ElveRioPlayerApplication.licensed) {
						if (check(Environment
								.getExternalStorageDirectory()
								.getAbsolutePath() + getString7())) {
							// licensed and the song queue and playlist are cleared before the key
							// lookup; only finding a key file below sets licensed back to true.
							ElveRioPlayerApplication.licensed = false;
							SongQueue.getInstance().clear();
							ElveRioPlayerApplication.playlist.clear();
							SharedPreferences prefs = PreferenceManager
									.getDefaultSharedPreferences(this);
							// The stored path is trimmed, stripped of all trailing slashes, and
							// given exactly one; for example " //srv/share// " becomes
							// "//srv/share/".
							String host = prefs.getString("smb_path", "");
							if (host.length() > 0) {
								host = host.trim();
								while (host.length() > 0
										&& host.charAt(host.length() - 1) == '/') {
									host = host.substring(0, host.length() - 1);
								}
								host += "/";
							}
							boolean keyLoaded = false;
							// On boot devices the key file name is the MD5 hex of
							// transform(androidId + model), placed under the getString7 folder
							// with the getString10 suffix.
							if (ElveRioPlayerApplication.bootDevice) {
								DeviceInfo deviceInfo = ElveRioPlayerApplication.getDeviceInfo();
								String s2 = deviceInfo.androidId + deviceInfo.model;
								String keyHash = null;
								byte[] s2bytes = s2.getBytes();
								s2bytes = transform(s2bytes,
										s2bytes.length);
								try {
									MessageDigest digest = MessageDigest
											.getInstance("MD5");
									digest.update(s2bytes);
									byte[] m = digest.digest();
									keyHash = PlayerUtils.toHexString(m);
								} catch (NoSuchAlgorithmException e) {
									e.printStackTrace();
								}
								if (!PlayerUtils.isEmpty(keyHash)) {
									f = new File(
											Environment.getExternalStorageDirectory()
													.getAbsolutePath()
													+ getString7()
													+ keyHash
													+ getString10());
									if (f.exists()) {
										ElveRioPlayerApplication.licensed = true;
										setKey(f.getAbsolutePath());
										keyLoaded = true;
									}
								}
							} else {
								// Other devices get up to three candidate names, built from the
								// Wi-Fi MAC, the Ethernet MAC and androidId + osVersion +
								// manufacturer + model. A MAC of "unknown" or a missing MD5 leaves
								// a name null, and isEmpty then skips it.
								String wifiKey = "";
								String wifi_no_space = ElveRioPlayerApplication.getDeviceInfo().wifiMac;
								if (!"unknown".equalsIgnoreCase(wifi_no_space)) {
									byte[] data1 = wifi_no_space.getBytes();
									data1 = transform(data1, data1.length);
									try {
										MessageDigest digest = MessageDigest
												.getInstance("MD5");
										digest.update(data1);
										byte[] m = digest.digest();
										wifiKey = PlayerUtils.toHexString(m);
									} catch (NoSuchAlgorithmException e) {
										e.printStackTrace();
										wifiKey = null;
									}
								} else {
									wifiKey = null;
								}
								String lanKey = "";
								String lan_no_space = ElveRioPlayerApplication.getDeviceInfo().ethernetMac;
								if (!"unknown".equalsIgnoreCase(lan_no_space)) {
									byte[] data1 = lan_no_space.getBytes();
									data1 = transform(data1, data1.length);
									try {
										MessageDigest digest = MessageDigest
												.getInstance("MD5");
										digest.update(data1);
										byte[] m = digest.digest();
										lanKey = PlayerUtils.toHexString(m);
									} catch (NoSuchAlgorithmException e) {
										e.printStackTrace();
										lanKey = null;
									}
								} else {
									lanKey = null;
								}
								DeviceInfo deviceInfo = ElveRioPlayerApplication.getDeviceInfo();
								String key = deviceInfo.androidId
										+ deviceInfo.osVersion
										+ deviceInfo.manufacturer
										+ deviceInfo.model;
								String keyHash = null;
								byte[] keyBytes = key.getBytes();
								keyBytes = transform(keyBytes,
										keyBytes.length);
								try {
									MessageDigest digest = MessageDigest
											.getInstance("MD5");
									digest.update(keyBytes);
									byte[] m = digest.digest();
									keyHash = PlayerUtils.toHexString(m);
								} catch (NoSuchAlgorithmException e) {
									e.printStackTrace();
								}
								// Each existing key file calls setKey, in the order Wi-Fi,
								// Ethernet, device; when several exist, the device-key file is the
								// last one passed.
								if (!PlayerUtils.isEmpty(wifiKey)) {
									f = new File(
											Environment.getExternalStorageDirectory()
													.getAbsolutePath()
													+ getString7()
													+ wifiKey
													+ getString10());
									if (f.exists()) {
										ElveRioPlayerApplication.licensed = true;
										setKey(f.getAbsolutePath());
										keyLoaded = true;
									}
								}
								if (!PlayerUtils.isEmpty(lanKey)) {
									f = new File(
											Environment.getExternalStorageDirectory()
													.getAbsolutePath()
													+ getString7()
													+ lanKey
													+ getString10());
									if (f.exists()) {
										ElveRioPlayerApplication.licensed = true;
										setKey(f.getAbsolutePath());
										keyLoaded = true;
									}
								}
								if (!PlayerUtils.isEmpty(keyHash)) {
									f = new File(
											Environment.getExternalStorageDirectory()
													.getAbsolutePath()
													+ getString7()
													+ keyHash + getString10());
									if (f.exists()) {
										ElveRioPlayerApplication.licensed = true;
										setKey(f.getAbsolutePath());
										keyLoaded = true;
									}
								}
							}
							// labelHash must match getString6. With a key loaded and check
							// passing, songs are loaded; in every other case KeyCheckTask runs
							// instead.
							if (labelHash
									.equalsIgnoreCase(getString6())) {
								if (keyLoaded && ElveRioPlayerApplication.licensed) {
									if (check(Environment
											.getExternalStorageDirectory()
											.getAbsolutePath() + getString7())) {
										SongListLoadTask loadSongs = new SongListLoadTask(this);
										loadSongs.execute();
									} else {
										KeyCheckTask keyTask = new KeyCheckTask(this);
										keyTask.execute();
									}
								} else {
									KeyCheckTask keyTask = new KeyCheckTask(this);
									keyTask.execute();
								}
							} else {
								finish();
							}
						} else {
							finish();
						}
					} else {
						finish();
					}
				} else {
					finish();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the player if go or onCompletion has not already done so.
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.reset();
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	/**
	 * Applies the video size once, then mutes and starts playback; it runs on every replay as well
	 * as on the first start.
	 */
	@Override
	public void onPrepared(MediaPlayer mp) {
		if (mediaPlayer != null) {
			int w = mediaPlayer.getVideoWidth();
			int h = mediaPlayer.getVideoHeight();
			if (w > 0 && h > 0 && !sizeApplied) {
				sizeApplied = true;
				surfaceHolder.setFixedSize(w, h);
			}
			// The volume is set to zero on each start, so the intro is always silent.
			mediaPlayer.setVolume(0, 0);
			mediaPlayer.start();
		}
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		// Covers the case where dimensions become known only after preparation; sizeApplied
		// prevents a second setFixedSize.
		if (width > 0 && height > 0 && !sizeApplied) {
			sizeApplied = true;
			surfaceHolder.setFixedSize(width, height);
		}
	}

	public native void setKey(String key);

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}

	/**
	 * Builds a new player each time the surface is created and reads videoPath, which onCreate set
	 * earlier through prepareIntroVideo.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mediaPlayer = new MediaPlayer();
		surfaceHolder = holder;
		mediaPlayer.setDisplay(surfaceHolder);
		try {
			mediaPlayer.setDataSource(videoPath);
			mediaPlayer.setOnCompletionListener(this);
			mediaPlayer.setOnPreparedListener(this);
			mediaPlayer.setOnVideoSizeChangedListener(this);
			mediaPlayer.prepareAsync();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Releases nothing; the player is released only in go, onDestroy or the authPending branch of
	 * onCompletion.
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}
}
