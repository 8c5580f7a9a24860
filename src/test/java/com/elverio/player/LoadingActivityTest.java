/*
 * Launches LoadingActivity with storage permissions and checks what start-up leaves on external
 * storage: the com.elverio folder, its photo, video and temp subfolders, and a non-empty
 * score.mp3. It then checks that the licence stays refused, so calling go starts no further
 * screen.
 */
package com.elverio.player;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Environment;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LoadingActivityTest {

	@Test
	public void launchMakesFoldersCopiesScoreAndRefusesLicence() {
		Application app = RuntimeEnvironment.getApplication();
		Shadows.shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
				android.Manifest.permission.READ_EXTERNAL_STORAGE);
		LoadingActivity activity = Robolectric.buildActivity(LoadingActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		String root = Environment.getExternalStorageDirectory().getAbsolutePath() + "/com.elverio";
		// The empty entry tests the root folder itself. Each path doubles as the assertion
		// message, so a failure names the missing folder.
		for (String dir : new String[] {"", "/photo", "/video", "/temp"}) {
			assertTrue(dir, new File(root + dir).isDirectory());
		}
		File score = new File(root + "/score.mp3");
		assertTrue(score.isFile());
		// A non-zero length shows that the copy wrote data rather than only creating the file.
		assertTrue(score.length() > 0);
		assertFalse(ElveRioPlayerApplication.licensed);
		activity.go();
		assertNull(Shadows.shadowOf(activity).getNextStartedActivity());
	}
}
