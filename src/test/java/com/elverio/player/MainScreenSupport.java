/*
 * Shared steps for the main-screen tests. songFolder writes placeholder media files, and
 * loadCatalogue runs the indexing and loading tasks in order, waiting on each. start builds
 * MainActivity through its lifecycle, and idle advances the main looper. Callers use loadCatalogue
 * before start, since start does no loading of its own.
 */
package com.elverio.player;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Test support: makes a karaoke folder, loads the catalogue the way the app does (IndexBuildTask,
 * SongIndexer.buildIndex, SongListLoadTask behind the refused licence) and starts the main screen
 * directly, past the licence, with the host's part done (permissions granted). Test classes that
 * start the main screen carry {@code @Config(shadows = HostAudioManager.class)}.
 */
final class MainScreenSupport {

	private MainScreenSupport() {
	}

	/** Makes the given files (a few bytes each) in a karaoke folder on external storage. */
	static File songFolder(String... names) throws IOException {
		File folder = new File(Environment.getExternalStorageDirectory(), "karaoke");
		folder.mkdirs();
		for (String name : names) {
			File f = new File(folder, name);
			// A name may include subfolders, so each file's parent is made; an existing file is
			// overwritten.
			f.getParentFile().mkdirs();
			try (FileOutputStream out = new FileOutputStream(f)) {
				// Every file gets 16000 zero bytes.
				out.write(new byte[16000]);
			}
		}
		return folder;
	}

	/** Launches the loading screen, indexes the folder, joins the index and loads it into the catalogue. */
	static LoadingActivity loadCatalogue(File folder) throws Exception {
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE);
		LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
		// A null folder skips only the indexing task; the index is still built and the list still
		// loaded.
		if (folder != null) {
			// get blocks until the task ends, so the folder's data exists before buildIndex runs.
			new IndexBuildTask(loading, folder.getAbsolutePath()).execute().get();
		}
		SongIndexer.getInstance().buildIndex();
		new SongListLoadTask(loading).execute().get();
		// Idling runs the work the tasks posted back to the main thread.
		ShadowLooper.idleMainLooper();
		return loading;
	}

	/** Starts the main screen as LoadingActivity.go() would past the licence. */
	static ActivityController<MainActivity> start() {
		// setup takes the activity through create, start, post-create, resume and visible.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		ShadowLooper.idleMainLooper();
		return controller;
	}

	/**
	 * Advances the main looper clock by millis and runs what falls due; 0 runs only what is
	 * already due.
	 */
	static void idle(long millis) {
		ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
	}
}
