/*
 * Robolectric tests of the settings screen. Each test grants storage permissions, makes the
 * com.elverio data folder on external storage and starts SettingsActivity. It then clicks
 * preferences by key, answers the dialogs they open, and checks the files and preferences that
 * result. click and clickItem idle the main looper after each action, so dialog and result
 * handlers have run before any assert. Every file or folder pick goes through chooseFromFirstRoot,
 * which replies to the DirectoryChooserActivity request as if the user had picked that file.
 */
package com.elverio.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.elverio.directorychooser.DirectoryChooserActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

	/**
	 * Emulated external storage root; test folders and videos are created under it.
	 */
	private File root;
	/**
	 * App data folder holding path.txt, list_online.txt and skplayer1.mp4, as the tests below
	 * check.
	 */
	private File data;
	private ActivityController<SettingsActivity> controller;
	private SettingsActivity activity;
	private SettingsActivity.SettingsFragment fragment;

	@Before
	public void openSettings() {
		// Granted before the activity is built, so its setup already has storage access.
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE);
		root = Environment.getExternalStorageDirectory();
		data = new File(root, "com.elverio");
		data.mkdirs();
		controller = Robolectric.buildActivity(SettingsActivity.class).setup();
		activity = controller.get();
		// The settings fragment sits in android.R.id.content; every click below goes through it.
		fragment = (SettingsActivity.SettingsFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
	}

	private void click(String key) {
		// performClick needs the preference screen as its parent. Idling the looper then runs
		// whatever the click posted, such as showing a dialog.
		fragment.findPreference(key).performClick(fragment.getPreferenceScreen());
		ShadowLooper.idleMainLooper();
	}

	private void clickItem(int which) {
		// Acts on the most recently shown AlertDialog, so it must follow the click that opened
		// that dialog.
		Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
		ShadowLooper.idleMainLooper();
	}

	/** Picks the first storage root, then answers the chooser it opens with file; returns the chooser intent. */
	private ShadowActivity.IntentForResult chooseFromFirstRoot(File file, int requestCode) {
		AlertDialog storage = ShadowAlertDialog.getLatestAlertDialog();
		// The storage dialog must list the known storage paths in order before item 0 is chosen.
		assertEquals(StorageHelper.getKnownStoragePaths().get(0), Shadows.shadowOf(storage).getItems()[0].toString());
		clickItem(0);
		ShadowActivity.IntentForResult chooser = Shadows.shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(DirectoryChooserActivity.class.getName(), chooser.intent.getComponent().getClassName());
		// Item 0 is expected to be root, so the chooser opens there.
		assertEquals(root.getAbsolutePath(), chooser.intent.getStringExtra("path"));
		assertEquals(requestCode, chooser.requestCode);
		// Replies as if the user picked file; the activity gets the result under the chooser's own
		// request code.
		Shadows.shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		ShadowLooper.idleMainLooper();
		return chooser;
	}

	/** IndexBuildTask scans on a background thread; its progress dialog closes when it is done. */
	private static void waitForIndexBuild() throws InterruptedException {
		Dialog progress = ShadowDialog.getLatestDialog();
		// At most 200 waits of 25 ms, about 5 s; idling between waits lets the task's completion,
		// posted to the main thread, close the dialog.
		for (int i = 0; i < 200 && progress.isShowing(); i++) {
			Thread.sleep(25);
			ShadowLooper.idleMainLooper();
		}
		assertFalse(progress.isShowing());
	}

	@Test
	public void addKaraokeFolderIndexesItAndListsIt() throws Exception {
		File folder = new File(root, "karaoke");
		new File(folder, "Bolero").mkdirs();
		// Three songs, one of them in subfolder Bolero, plus a .txt that is not a song; the index
		// must list exactly the three songs.
		Files.write(new File(folder, "Hạ Trắng - Khánh Ly.mid").toPath(), new byte[] {1});
		Files.write(new File(folder, "Chiếc Lá Cuối Cùng - Tuấn Ngọc.mp4").toPath(), new byte[] {1});
		Files.write(new File(folder, "ghi chu.txt").toPath(), new byte[] {1});
		Files.write(new File(folder, "Bolero/Đoạn Buồn Cho Em - Quang Lê.mp3").toPath(), new byte[] {1});
		click("add_karaoke_path");
		// Request code 1 marks a folder pick for karaoke paths. The type is 0, which is also
		// getIntExtra's default if the extra is absent.
		assertEquals(0, chooseFromFirstRoot(folder, 1).intent.getIntExtra("type", 0));
		waitForIndexBuild();
		File count = new File(folder, "count.txt");
		File paths = new File(data, "path.txt");

		// Sorted by search key; the subfolder's song is found too; the full path is what plays.
		List<String> lines = Files.readAllLines(new File(folder, "songs.idx").toPath(), StandardCharsets.UTF_8);
		assertEquals(3, lines.size());
		String[] first = lines.get(0).split("\t");
		assertEquals("Chiếc Lá Cuối Cùng", first[0]);
		assertEquals("Tuấn Ngọc", first[4]);
		assertEquals(folder + "/Chiếc Lá Cuối Cùng - Tuấn Ngọc.mp4", first[9]);
		assertTrue(lines.get(1), lines.get(1).startsWith("Đoạn Buồn Cho Em\t"));
		assertTrue(lines.get(1), lines.get(1).contains("\t" + folder + "/Bolero/Đoạn Buồn Cho Em - Quang Lê.mp3\t"));
		assertTrue(lines.get(2), lines.get(2).startsWith("Hạ Trắng\t"));
		// count.txt holds the song count as bare text with no trailing newline.
		assertEquals("3", new String(Files.readAllBytes(count.toPath()), StandardCharsets.UTF_8));
		// path.txt lists added karaoke folders, one absolute path per line.
		assertEquals(List.of(folder.getAbsolutePath()), Files.readAllLines(paths.toPath()));

		// Added again, the folder keeps its one line.
		click("add_karaoke_path");
		// Adding the same folder again reindexes it, but path.txt must not gain a second line.
		chooseFromFirstRoot(folder, 1);
		waitForIndexBuild();
		assertEquals(List.of(folder.getAbsolutePath()), Files.readAllLines(paths.toPath()));

		// A folder without songs adds nothing.
		File empty = new File(root, "Rong");
		empty.mkdirs();
		click("add_karaoke_path");
		chooseFromFirstRoot(empty, 1);
		waitForIndexBuild();
		// With no songs found, no songs.idx is written and path.txt is unchanged.
		assertFalse(new File(empty, "songs.idx").exists());
		assertEquals(List.of(folder.getAbsolutePath()), Files.readAllLines(paths.toPath()));

		click("karaoke_paths");
		// The karaoke_paths intent is replayed to build KaraokePathActivity here, since
		// Robolectric does not start it by itself.
		Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
		KaraokePathActivity list = Robolectric.buildActivity(KaraokePathActivity.class, next).setup().get();
		// The list view is the first child of the content view.
		ListView listView = (ListView) ((ViewGroup) list.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(1, listView.getAdapter().getCount());
		TextView row = (TextView) listView.getAdapter().getView(0, null, listView).findViewById(R.id.lblPath);
		assertEquals(folder.getAbsolutePath(), row.getText().toString());
	}

	@Test
	public void backgroundChoicesSaveWhatMainScreenReads() throws Exception {
		File video = new File(root, "Movies/beach.mp4");
		video.getParentFile().mkdirs();
		Files.write(video.toPath(), new byte[] {7, 7, 7});
		// Where a chosen default video is copied; it must exist only when the player could open
		// it.
		File copy = new File(data, "skplayer1.mp4");

		click("karaoke_background");
		// Item 1 is a custom video: stored as karaoke_background 1 with its path in
		// key_video_path, and the chooser opens with request code 2 and type 2.
		clickItem(1);
		assertEquals(2, chooseFromFirstRoot(video, 2).intent.getIntExtra("type", 0));
		assertEquals(1, PlayerUtils.getPrefIntOrZero(activity, "karaoke_background"));
		assertEquals(video.getAbsolutePath(), PlayerUtils.getPrefString(activity, "key_video_path"));
		assertEquals("Video nền tự chọn", fragment.findPreference("karaoke_background").getSummary());

		// A video the player cannot open is not kept as the default video.
		click("karaoke_background");
		// Item 2 is the default video, chooser request code 3. No media info is registered yet, so
		// ShadowMediaPlayer cannot open the copy. The choice is still saved as 2, but no copy is
		// left.
		clickItem(2);
		chooseFromFirstRoot(video, 3);
		assertEquals(2, PlayerUtils.getPrefIntOrZero(activity, "karaoke_background"));
		assertFalse(copy.exists());

		// Registering a 5000 ms duration at the copy's path lets ShadowMediaPlayer open it, so
		// this time the three-byte copy stays.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(copy.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(5000, 0));
		click("karaoke_background");
		clickItem(2);
		assertEquals(2, chooseFromFirstRoot(video, 3).intent.getIntExtra("type", 0));
		assertTrue(copy.isFile());
		assertEquals(3, copy.length());

		click("karaoke_background");
		// Item 0 turns the background off, resets the preference to 0 and empties key_video_path.
		clickItem(0);
		assertEquals(0, PlayerUtils.getPrefIntOrZero(activity, "karaoke_background"));
		assertEquals("", PlayerUtils.getPrefString(activity, "key_video_path"));
		assertEquals("Không dùng video nền", fragment.findPreference("karaoke_background").getSummary());
		controller.pause().stop().destroy();
	}

	@Test
	public void clearListsAndVideoAndBootSetting() throws Exception {
		File paths = new File(data, "path.txt");
		File online = new File(data, "list_online.txt");
		File video = new File(data, "skplayer1.mp4");
		// One byte each is enough; only whether each file exists is checked afterwards.
		for (File f : new File[] {paths, online, video}) {
			Files.write(f.toPath(), new byte[] {1});
		}
		click("clear_list");
		// In the clear_list dialog, item 1 deletes only list_online.txt and item 0 deletes
		// path.txt.
		clickItem(1);
		assertFalse(online.exists());
		assertTrue(paths.exists());
		click("clear_list");
		clickItem(0);
		assertFalse(paths.exists());

		click("clear_video");
		// clear_video asks for confirmation; only its positive button deletes skplayer1.mp4.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(video.exists());

		click("boot");
		// Each click flips the stored boot boolean, which starts out false.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("boot", false));
		click("boot");
		assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("boot", false));
		controller.pause().stop().destroy();
	}
}
