/*
 * Tests the song library end to end through the SongManager and SongQueue singletons, which keep
 * their state across tests, so each test loads its own songs before it asserts anything. The load
 * helper writes songs.idx straight into the activity's app folder and runs SongListLoadTask, while
 * the first test builds that file from real files instead. The run helper waits for each AsyncTask
 * and then drains the main looper, so the post-execute work is done before the next line checks
 * state.
 */
package com.elverio.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;
import android.os.Environment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/**
 * The song library: a karaoke folder indexed as the settings screen does it, joined by
 * SongIndexer into songs.idx, loaded by SongListLoadTask into the native catalogue (libskplayer,
 * src/main/jni/catalogue.c), then searched and flagged the way the main screen and the queue do.
 */
@RunWith(RobolectricTestRunner.class)
public class SongCatalogueTest {
	private LoadingActivity activity;
	private final SongManager songs = SongManager.getInstance();

	@Before
	public void launch() {
		// Storage permissions are granted before the activity is built, so it starts with access
		// already in place.
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE);
		activity = Robolectric.buildActivity(LoadingActivity.class).setup().get();
	}

	@Test
	public void indexedFolderLoadsIntoCatalogueAndIsSearched() throws Exception {
		File folder = new File(Environment.getExternalStorageDirectory(), "karaoke");
		new File(folder, "Nhạc Trịnh").mkdirs();
		for (String name : new String[] {"Chiếc Lá Cuối Cùng - Tuấn Ngọc.mp4", "Hạ Trắng - Khánh Ly.mid",
				"Nhạc Trịnh/Diễm Xưa - Khánh Ly.mp3", "Đêm Đông - Tuấn Ngọc - Ý Lan.mkv", "ghi chú.txt"}) {
			assertTrue(new File(folder, name).createNewFile());
		}
		// Five files are created but only four are counted: the .txt file is skipped and the song
		// inside the subfolder is included.
		assertEquals(4, (int) run(new IndexBuildTask(activity, folder.getPath())));

		// The index is built after IndexBuildTask has scanned the folder, and SongListLoadTask
		// then reads that result.
		SongIndexer.getInstance().buildIndex();
		run(new SongListLoadTask(activity));

		// Ids follow the search keys: chiec la.., dem dong, diem xua, ha trang.
		assertEquals("0\tChiếc Lá Cuối Cùng\tTuấn Ngọc\n1\tĐêm Đông\tTuấn Ngọc & Ý Lan\n"
				+ "2\tDiễm Xưa\tKhánh Ly\n3\tHạ Trắng\tKhánh Ly\n", read(new File(activity.appDir, "songs.dat")));
		assertEquals(4, songs.getCount());
		// A query with spaces and diacritics removed still matches, because "lacuoi" finds "Chiếc
		// Lá Cuối Cùng".
		songs.filter("lacuoi");
		assertEquals(1, songs.getCount());
		assertEquals("Chiếc Lá Cuối Cùng", songs.getTitle(0));
		assertEquals("Tuấn Ngọc", songs.getSinger(0));
		assertEquals("Chiếc Lá Cuối Cùng - Tuấn Ngọc.mp4", songs.getFileName(0));
		// "ht" matches the initials of Hạ Trắng only, so the result is the single id 3.
		songs.filter("ht");
		assertArrayEquals(new int[] {3}, ids());
		// The full karaoke path is the scanned folder plus the file's path relative to that
		// folder.
		assertEquals(folder.getPath() + "/Hạ Trắng - Khánh Ly.mid", songs.getKaraokeFileById(3));
		songs.filter("khanhly");
		assertArrayEquals(new int[] {2, 3}, ids());
		assertEquals(folder.getPath() + "/Nhạc Trịnh/Diễm Xưa - Khánh Ly.mp3", songs.getKaraokeFileById(2));
		// The subfolder is kept in the full path but dropped from the file name.
		assertEquals("Diễm Xưa - Khánh Ly.mp3", songs.getFileNameById(2));
	}

	@Test
	public void queueKeepsTheCatalogueFlags() throws Exception {
		load(record("0000001", "Mưa Hồng", "Khánh Ly"), record("0000002", "Ướt Mi", "Khánh Ly"),
				record("0000003", "Nắng Thủy Tinh", "Hồng Nhung"));
		SongQueue queue = SongQueue.getInstance();
		queue.clear();
		queue.enqueue(0);
		queue.enqueue(2);
		queue.enqueueSong(1, true);
		assertEquals("1 2", queue.joinIds());
		for (int id = 0; id < 3; id++) {
			assertTrue(songs.isInQueueById(id));
		}
		// Queue ids follow the order of enqueueing, so song 1, added last, is two past song 0.
		assertEquals(songs.getQueueIdById(0) + 1, songs.getQueueIdById(2));
		assertEquals(songs.getQueueIdById(0) + 2, songs.getQueueIdById(1));
		// The list reads the flags through the filtered rows.
		songs.filter("nhung");
		// With "nhung" only Nắng Thủy Tinh (id 2) remains, so row 0 maps to id 2 and its flag is
		// read through that mapping.
		assertTrue(songs.isInQueueById(songs.getId(0)));
		queue.removeAt(2);
		assertFalse(songs.isInQueueById(2));
		// pollNext returns the first song enqueued, 0, and clears its catalogue flag.
		assertEquals(0, queue.pollNext());
		assertFalse(songs.isInQueueById(0));
		assertTrue(songs.isInQueueById(1));
		queue.clear();
		assertFalse(songs.isInQueueById(1));
	}

	@Test
	public void numbersEmptyQueryAndReload() throws Exception {
		load(record("0012345", "Mưa Hồng", "Khánh Ly"), record("0012399", "Ướt Mi", "Khánh Ly"),
				record("0054321", "Nắng Thủy Tinh", "Hồng Nhung"));
		// findNumber needs the whole number, so the prefix "00123" gives -1, while filter below
		// treats that same prefix as a match for both songs.
		assertEquals(1, songs.findNumber("0012399"));
		assertEquals(-1, songs.findNumber("00123"));
		songs.filter("00123");
		assertArrayEquals(new int[] {0, 1}, ids());
		songs.filter("");
		assertArrayEquals(new int[] {0, 1, 2}, ids());

		// A reload replaces the songs, the filter and songs.dat.
		songs.filter("hong");
		SongQueue.getInstance().enqueue(0);
		load(record("0000001", "Tuổi Đá Buồn", "Khánh Ly"));
		assertArrayEquals(new int[] {0}, ids());
		assertEquals("Tuổi Đá Buồn", songs.getTitleById(0));
		assertFalse(songs.isInQueueById(0));
		assertEquals(-1, songs.findNumber("0012345"));
		assertEquals("0\tTuổi Đá Buồn\tKhánh Ly\n", read(new File(activity.appDir, "songs.dat")));
		// The queue is a singleton, so it is cleared here to keep the enqueued song from reaching
		// later tests.
		SongQueue.getInstance().clear();
	}

	/** A line as SongListLoadTask's data-folder branch writes it for "number - title - singers". */
	private static String record(String number, String title, String singers) {
		SongRecord song = new SongRecord();
		song.title = title;
		song.singers = singers;
		// Both normalizers fill the record's search keys from title and singers, which filter then
		// matches against.
		PlayerUtils.normalizeSearchAlias(song);
		PlayerUtils.normalizeSearchName(song);
		song.fileName = number + " - " + title + " - " + singers + ".mp4";
		// The number goes before a "|" in fullPath, and findNumber looks songs up by that number.
		song.fullPath = number + "|/karaoke/" + song.fileName;
		return song.toLine() + "\n";
	}

	private void load(String... lines) throws Exception {
		// Records are joined with no separator because each line already ends in a newline, and
		// they are written as UTF-8 to keep the diacritics intact.
		Files.write(new File(activity.appDir, "songs.idx").toPath(), String.join("", lines).getBytes(StandardCharsets.UTF_8));
		run(new SongListLoadTask(activity));
	}

	private int[] ids() {
		int[] ids = new int[songs.getCount()];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = songs.getId(i);
		}
		return ids;
	}

	private static <T> T run(AsyncTask<Void, ?, T> task) throws Exception {
		// The 20-second limit turns a task that never finishes into a failing test instead of a
		// hang.
		T result = task.execute().get(20, TimeUnit.SECONDS);
		ShadowLooper.idleMainLooper();
		return result;
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}
}
