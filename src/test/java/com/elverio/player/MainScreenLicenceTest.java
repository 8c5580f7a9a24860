/*
 * Opens the main screen over a one-song catalogue and checks its reaction to the refused licence
 * and to networking. The first test creates cache.skk and waits for any CacheCleaner thread. It
 * then checks that nothing was deleted or expired, posts message 109 itself, and follows the
 * expiry dialog to the screen finishing. The second test checks that there is no hotspot
 * controller. It also checks that the remote label joins the last part of the local IP with the
 * network name and refreshes after a pause and resume.
 */
package com.elverio.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

/** The main screen behind the refused licence: renewal, expiry, the hotspot button and the remote label. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostAudioManager.class)
public class MainScreenLicenceTest {

	/**
	 * The catalogue is loaded first, then the main screen is started, the order
	 * MainScreenSupport's helpers are used in throughout.
	 */
	private static ActivityController<MainActivity> open() throws Exception {
		MainScreenSupport.loadCatalogue(MainScreenSupport.songFolder("Hạ Trắng - Khánh Ly.mp4"));
		return MainScreenSupport.start();
	}

	/** StrokeTextView draws its text and has no getter. */
	private static String label(MainActivity activity) {
		// Reads the private field named text by reflection, so renaming that field breaks this
		// helper.
		return ReflectionHelpers.getField(activity.remoteText, "text");
	}

	@Test
	public void refusedRenewalKeepsTheScreenAndExpiryDialogExits() throws Exception {
		File skk = new File(Environment.getExternalStorageDirectory(), "com.elverio/cache.skk");
		skk.getParentFile().mkdirs();
		skk.createNewFile();
		MainActivity activity = open().get();
		// CacheCleaner runs as its own thread. Joining each one, for up to 10 s, lets its result
		// be posted before the looper is idled.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t instanceof CacheCleaner) {
				t.join(10000);
			}
		}
		// 100 ms of looper time lets whatever the cleaner posted be handled.
		MainScreenSupport.idle(100);
		// The refused renewal keeps status 2: nothing is deleted, no expiry, the screen goes on.
		assertTrue(skk.exists());
		// The default is -1, so reading 0 shows that a value was stored.
		assertEquals(0, PlayerUtils.getPrefInt(activity, "key_active_code", -1));
		assertFalse(activity.handler.hasMessages(114));
		Dialog latest = ShadowDialog.getLatestDialog();
		// Either no dialog at all or one already closed passes.
		assertTrue(latest == null || !latest.isShowing());
		assertFalse(activity.isFinishing());

		// What CacheCleaner posts on any other status.
		activity.handler.obtainMessage(109, 7, 0).sendToTarget();
		MainScreenSupport.idle(0);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertTrue(Shadows.shadowOf(dialog).getMessage().toString()
				.startsWith(activity.getString(R.string.app_expire) + ": 7."));
		// Message 114 is queued along with the dialog, yet the screen stays open until the button
		// is clicked.
		assertTrue(activity.handler.hasMessages(114));
		assertFalse(activity.isFinishing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		MainScreenSupport.idle(0);
		assertFalse(dialog.isShowing());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void withoutHotspotTheScreenOpensAndTheLabelShowsTheAddress() throws Exception {
		ActivityController<MainActivity> controller = open();
		MainActivity activity = controller.get();
		// SDK 35 has no hotspot methods.
		assertNull(WifiHotspotController.create(activity.wifiManager));
		assertNull(activity.wifiHotspot);
		String ip = PlayerUtils.getLocalIpAddress();
		// With no local address the label is "?" and nothing further can be compared.
		if (PlayerUtils.isEmpty(ip)) {
			assertEquals("?", label(activity));
			return;
		}
		// Only the text after the last dot is shown, so an address ending in .23 gives "23".
		String part = ip.substring(ip.lastIndexOf('.') + 1);
		// The host's connection has no network name; the label shows what getSSID answers.
		String shown = part + " " + WifiManager.UNKNOWN_SSID;
		assertEquals(shown, label(activity));

		// With no hotspot controller, the button must leave wifi as it was and the label unchanged
		// after 3 s.
		boolean wifiOn = activity.wifiManager.isWifiEnabled();
		activity.findViewById(R.id.btnWifiAp).performClick();
		MainScreenSupport.idle(3000);
		assertEquals(wifiOn, activity.wifiManager.isWifiEnabled());
		assertEquals(shown, label(activity));
		assertFalse(activity.isFinishing());

		WifiInfo info = ShadowWifiInfo.newInstance();
		Shadows.shadowOf(info).setSSID("Phong Hat");
		Shadows.shadowOf(activity.wifiManager).setConnectionInfo(info);
		// The label is rebuilt on resume, so a pause and resume picks up the new network name.
		controller.pause().resume();
		assertEquals(part + " Phong Hat", label(activity));
	}
}
