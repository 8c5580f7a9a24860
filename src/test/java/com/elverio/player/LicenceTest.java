/*
 * Checks the refused activation flow and DeviceInfo's fallbacks. launch grants storage permissions
 * and builds LoadingActivity. The first test runs KeyCheckTask itself, waits for the result, lets
 * the main looper show the error dialog and clicks it. The second test clears the DeviceInfo
 * singleton and removes device values before launching, then reads what getDeviceInfo built. It
 * resets the singleton afterwards so later tests start fresh.
 */
package com.elverio.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** Activation at the launcher, always refused, and the device values it is built from. */
@RunWith(RobolectricTestRunner.class)
public class LicenceTest {

	private static LoadingActivity launch() {
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE);
		return Robolectric.buildActivity(LoadingActivity.class).setup().get();
	}

	@Test
	public void activationIsRefusedAndItsErrorDialogClosesTheLauncher() throws Exception {
		LoadingActivity activity = launch();
		// LoadingActivity starts the task only past checks the stand-ins refuse, so it is started here.
		ActivationResponse result = (ActivationResponse) new KeyCheckTask(activity).execute().get(10, TimeUnit.SECONDS);
		// A refused answer carries status 0, device id 0 and an empty expiry, and no expiry date
		// is stored.
		assertEquals(0, result.status);
		assertEquals(0, result.deviceId);
		assertEquals("", result.expireDate);
		assertEquals("", PlayerUtils.getPrefString(activity, "key_expire_date"));
		// The dialog is shown through the main looper, so the looper is idled before the dialog is
		// read.
		ShadowLooper.idleMainLooper();
		assertFalse(ElveRioPlayerApplication.keyFileCreated);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertTrue(Shadows.shadowOf(dialog).getMessage().toString()
				.startsWith(activity.getString(R.string.authentication_error) + ": 0."));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(dialog.isShowing());
		assertTrue(activity.isFinishing());
		// Confirming the dialog finishes the launcher without opening another screen.
		assertNull(Shadows.shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void deviceInfoTakesUnknownForMissingValues() {
		// Clearing the cached instance makes the launch below build DeviceInfo from the values set
		// next.
		ReflectionHelpers.setStaticField(DeviceInfo.class, "instance", null);
		ShadowBuild.setManufacturer(null);
		ShadowBuild.setModel("Mi Box S");
		Context context = RuntimeEnvironment.getApplication();
		// A null ANDROID_ID must come out as "unknown" rather than null.
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, null);
		// From SDK 29 the platform refuses the device and subscriber ids to an ordinary app.
		Shadows.shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE))
				.setReadPhoneStatePermission(false);
		try {
			launch();
			DeviceInfo info = ElveRioPlayerApplication.getDeviceInfo();
			for (String value : new String[] {info.androidId, info.deviceId, info.subscriberId, info.manufacturer,
					info.wifiMac, info.ethernetMac}) {
				assertEquals("unknown", value);
			}
			// As the expected value shows, the model keeps its characters and loses its spaces.
			assertEquals("MiBoxS", info.model);
			assertEquals("1.0", info.versionName);
			// arch depends on the host, so only that it is not empty is checked.
			assertFalse(info.arch.isEmpty());
		} finally {
			// The reset sits in finally so a failed assertion cannot leave the altered instance
			// for later tests.
			ReflectionHelpers.setStaticField(DeviceInfo.class, "instance", null);
		}
	}
}
