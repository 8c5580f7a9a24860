/*
 * Drives DirectoryChooserActivity under Robolectric on a karaoke folder made in external storage.
 * The test clicks rows and menu items, then reads the listing and the title back. The listing
 * arrives from a background loader, so names polls the main looper until the current fragment's
 * adapter has rows. Results are read from the finishing activity's result code and data URI.
 */
package com.elverio.directorychooser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.ListFragment;
import android.widget.ListAdapter;

import com.elverio.player.R;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DirectoryChooserActivityTest {

	private File start;

	@Before
	public void makeFolders() throws Exception {
		// Two folders, a .mid file, a .txt file and one .mp4 inside Bolero give a known listing at
		// each level.
		start = new File(Environment.getExternalStorageDirectory(), "karaoke");
		new File(start, "Zed").mkdirs();
		new File(start, "Bolero").mkdirs();
		Files.write(new File(start, "Hạ Trắng - Khánh Ly.mid").toPath(), new byte[] {1});
		Files.write(new File(start, "bai hat.txt").toPath(), new byte[] {1});
		Files.write(new File(start, "Bolero/Đoạn Buồn Cho Em - Quang Lê.mp4").toPath(), new byte[] {1});
	}

	private DirectoryChooserActivity open(int type) {
		Intent intent = new Intent().putExtra("path", start.getAbsolutePath());
		// Type 0 is sent as no extra at all, so the test covers the chooser's own default.
		if (type != 0)
			intent.putExtra("type", type);
		return Robolectric.buildActivity(DirectoryChooserActivity.class, intent).setup().get();
	}

	private static ListFragment shown(DirectoryChooserActivity activity) {
		return (ListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.explorer_fragment);
	}

	/** The names the shown folder lists, once its loader has delivered them from its background thread. */
	private static List<String> names(DirectoryChooserActivity activity) throws InterruptedException {
		ListAdapter adapter = null;
		// The loop runs at most 200 turns of 25 ms, about 5 s. The fragment is looked up again on
		// each turn, so a folder that has just been opened is picked up.
		for (int i = 0; i < 200 && (adapter == null || adapter.getCount() == 0); i++) {
			ShadowLooper.idleMainLooper();
			adapter = shown(activity).getListAdapter();
			Thread.sleep(25);
		}
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			names.add(((File) adapter.getItem(i)).getName());
		}
		return names;
	}

	private static void clickRow(DirectoryChooserActivity activity, int position) {
		// The position also serves as the row id, and no row view is passed.
		shown(activity).getListView().performItemClick(null, position, position);
		ShadowLooper.idleMainLooper();
	}

	private static Uri result(Activity activity) {
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, Shadows.shadowOf(activity).getResultCode());
		return Shadows.shadowOf(activity).getResultIntent().getData();
	}

	@Test
	public void browsesDownAndUpAndSelectsShownFolder() throws Exception {
		DirectoryChooserActivity activity = open(0);
		// Folders come first, then files, each in case-blind order: "bai hat.txt" sorts before "Hạ
		// Trắng" even though "H" comes before "b" in raw char order. Even the .txt file is listed.
		assertEquals(List.of("Bolero", "Zed", "bai hat.txt", "Hạ Trắng - Khánh Ly.mid"), names(activity));
		assertEquals(start.getAbsolutePath(), activity.getTitle().toString());

		// With type 0 a file is ignored.
		clickRow(activity, 3);
		assertFalse(activity.isFinishing());

		// Row 0 is Bolero; clicking it opens the folder and sets the title to its path.
		clickRow(activity, 0);
		assertEquals(List.of("Đoạn Buồn Cho Em - Quang Lê.mp4"), names(activity));
		assertEquals(start + "/Bolero", activity.getTitle().toString());

		// Up from a sub-folder goes back to the start folder instead of closing the chooser.
		Shadows.shadowOf(activity).clickMenuItem(android.R.id.home);
		ShadowLooper.idleMainLooper();
		assertEquals(4, names(activity).size());
		assertEquals(start.getAbsolutePath(), activity.getTitle().toString());

		clickRow(activity, 1);
		// Lets Zed's listing settle before Select, which must answer with the folder now shown,
		// not the start folder.
		names(activity);
		Shadows.shadowOf(activity).clickMenuItem(R.id.action_select);
		assertEquals(Uri.fromFile(new File(start, "Zed")), result(activity));
	}

	@Test
	public void picksFileWhenTypeIs2AndUpAtStartCancels() throws Exception {
		DirectoryChooserActivity activity = open(2);
		clickRow(activity, names(activity).indexOf("Bolero"));
		names(activity);
		// With type 2, a file row finishes the chooser with that file's URI.
		clickRow(activity, 0);
		assertEquals(Uri.fromFile(new File(start, "Bolero/Đoạn Buồn Cho Em - Quang Lê.mp4")), result(activity));

		activity = open(2);
		names(activity);
		// Up while at the start folder closes the chooser as cancelled.
		Shadows.shadowOf(activity).clickMenuItem(android.R.id.home);
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, Shadows.shadowOf(activity).getResultCode());
	}

	@Test
	public void keepsTheOpenedFolderWhenRecreated() throws Exception {
		ActivityController<DirectoryChooserActivity> controller = Robolectric.buildActivity(
				DirectoryChooserActivity.class, new Intent().putExtra("path", start.getAbsolutePath())).setup();
		clickRow(controller.get(), names(controller.get()).indexOf("Bolero"));
		names(controller.get());
		// recreate tears down and rebuilds the activity, so the opened folder and its title must
		// survive the rebuild.
		DirectoryChooserActivity activity = controller.recreate().get();
		assertEquals(List.of("Đoạn Buồn Cho Em - Quang Lê.mp4"), names(activity));
		assertEquals(start + "/Bolero", activity.getTitle().toString());
		Shadows.shadowOf(activity).clickMenuItem(R.id.action_select);
		assertEquals(Uri.fromFile(new File(start, "Bolero")), result(activity));
	}
}
