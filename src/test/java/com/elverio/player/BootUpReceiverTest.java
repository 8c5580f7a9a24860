/*
 * Checks that the BOOT_COMPLETED broadcast opens LoadingActivity only after the "boot" preference
 * is set to true. One test sends the broadcast twice on the same application: first with the
 * preference unset, then with it set. It idles the main looper after each send so the receiver has
 * run before the started-activity queue is read.
 */
package com.elverio.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.preference.PreferenceManager;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BootUpReceiverTest {

	@Test
	public void bootOpensLauncherOnlyWhenBootSettingIsOn() {
		Application app = RuntimeEnvironment.getApplication();
		// The manifest registers the receiver for BOOT_COMPLETED.
		List<BroadcastReceiver> receivers = Shadows.shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// Fails if the manifest entry is missing, and also if it is registered twice.
		assertEquals(1, receivers.size());

		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		ShadowLooper.idleMainLooper();
		// With no "boot" preference stored, the broadcast starts nothing.
		assertNull(Shadows.shadowOf(app).getNextStartedActivity());

		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("boot", true).commit();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		ShadowLooper.idleMainLooper();
		Intent started = Shadows.shadowOf(app).getNextStartedActivity();
		assertEquals(LoadingActivity.class.getName(), started.getComponent().getClassName());
		// The receiver starts an activity from outside any task, so the intent must carry
		// FLAG_ACTIVITY_NEW_TASK. The mask checks that bit alone, so other flags may also be set.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
		// The boot path leaves ElveRioPlayerApplication.bootDelay at 10000.
		assertEquals(10000, ElveRioPlayerApplication.bootDelay);
	}
}
