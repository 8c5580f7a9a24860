/*
 * Drives MainActivity with key events, clicks and keypad buttons over a five-song catalogue. It
 * reads the search box, song count, list rows, checked positions and SongQueue. Before each test
 * the songs are written, given 180 s of media info, indexed and loaded, the queue is cleared and
 * music volume is set to 14, and only then does the screen start. After each test the screen is
 * destroyed and the queue cleared again, since SongQueue is one shared instance. Every acting
 * helper idles the looper by 0 ms so posted work is done before the next assertion.
 */
package com.elverio.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The main screen: search from keys, multi-tap and the on-screen keypad, choosing songs,
 * the queue panel, the bottom menu and dialogs, and the volume keys. Ids follow the search keys:
 * 0 Chiếc Lá Cuối Cùng, 1 Đêm Đông, 2 Diễm Xưa, 3 Hạ Trắng, 4 Mưa Hồng.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostAudioManager.class)
public class MainScreenTest {
	/**
	 * The order matches the ids in the class comment; the .mkv and .mid songs are the ones the
	 * icon check uses.
	 */
	private static final String[] SONGS = {"Chiếc Lá Cuối Cùng - Tuấn Ngọc.mp4", "Đêm Đông - Tuấn Ngọc.mkv",
			"Diễm Xưa - Khánh Ly.mp4", "Hạ Trắng - Khánh Ly.mp4", "Mưa Hồng - Hồng Nhung.mid"};
	private File folder;
	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	private AudioManager audio;

	@Before
	public void start() throws Exception {
		folder = MainScreenSupport.songFolder(SONGS);
		for (String name : SONGS) {
			// Each source gets a MediaInfo of 180000 ms so Robolectric's media player has data for
			// it when a song is played.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(new File(folder, name).getPath()),
					new ShadowMediaPlayer.MediaInfo(180000, 0));
		}
		MainScreenSupport.loadCatalogue(folder);
		SongQueue.getInstance().clear();
		audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
		// 14 is one under the 15 the volume test expects as the maximum, so one plus reaches the
		// top.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 14, 0);
		controller = MainScreenSupport.start();
		activity = controller.get();
	}

	@After
	public void stop() {
		// The full teardown runs the screen's pause, stop and destroy handling before the next
		// test starts a new screen.
		controller.pause().stop().destroy();
		SongQueue.getInstance().clear();
	}

	/**
	 * Each code is sent as a down then an up event, with no idling or clock time between codes, so
	 * a run of codes counts as quick presses. The looper is idled once, at the end.
	 */
	private void key(int... codes) {
		for (int code : codes) {
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		}
		MainScreenSupport.idle(0);
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		MainScreenSupport.idle(0);
	}

	/** Presses the on-screen keypad key with the given label. */
	private void keypad(String label) {
		// Walks every keypad row and its buttons; a label that is not found fails with that label
		// as the message.
		ViewGroup keyboard = activity.findViewById(R.id.keyboardView);
		for (int i = 0; i < keyboard.getChildCount(); i++) {
			ViewGroup line = (ViewGroup) keyboard.getChildAt(i);
			for (int j = 0; j < line.getChildCount(); j++) {
				Button b = (Button) line.getChildAt(j);
				if (b.getText().toString().equals(label)) {
					b.performClick();
					MainScreenSupport.idle(0);
					return;
				}
			}
		}
		throw new AssertionError(label);
	}

	private String text(int id) {
		View view = activity.findViewById(id);
		// StrokeTextView keeps its text in a private field, read here by reflection.
		if (view instanceof StrokeTextView) {
			return ReflectionHelpers.getField(view, "text");
		}
		return ((TextView) view).getText().toString();
	}

	private String search() {
		return text(R.id.txtSearch) + " " + text(R.id.lblSongCount);
	}

	/** The rows a list shows: "title/singer", with "+" after a song list row that is checked as queued. */
	private String rows(int listId) {
		ListView list = activity.findViewById(listId);
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Rows are built from the adapter rather than taken from the screen, so rows scrolled
			// out of view are included.
			View row = list.getAdapter().getView(i, null, list);
			out.append(((TextView) row.findViewById(R.id.lblName)).getText()).append('/')
					.append(((TextView) row.findViewById(R.id.lblSinger)).getText());
			ImageView check = row.findViewById(R.id.imgCheck);
			// Queue panel rows may have no imgCheck, in which case nothing is added.
			if (check != null && check.getVisibility() == View.VISIBLE) {
				out.append('+');
			}
			out.append(i < list.getAdapter().getCount() - 1 ? ", " : "");
		}
		return out.toString();
	}

	private int checked(int listId) {
		return ((ListView) activity.findViewById(listId)).getCheckedItemPosition();
	}

	private String queue() {
		SongQueue q = SongQueue.getInstance();
		// Gives the first song, then joinIds when more than one is queued. The assertions read the
		// result as the queue in order, for example "0 3 1".
		return q.getFirst() + (q.size() > 1 ? " " + q.joinIds() : "");
	}

	/** The host's part: the surface the player waits for is created. */
	private void surfaceCreated() {
		// Calls surfaceCreated on each registered callback. The callbacks are copied first because
		// a callback may change the holder's list.
		ShadowSurfaceView.FakeSurfaceHolder holder = Shadows.shadowOf(
				(SurfaceView) activity.findViewById(R.id.defaultSurfaceView)).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
			callback.surfaceCreated(holder);
		}
		MainScreenSupport.idle(0);
	}

	@Test
	public void searchFromKeysMultiTapAndKeypad() {
		// The search box starts empty, so the string opens with a space before the count of 5.
		assertEquals(" 5 bài hát", search());
		// Back hides the song list.
		key(KeyEvent.KEYCODE_BACK);
		assertEquals(View.GONE, activity.songListView.getVisibility());
		// A letter opens the list and searches.
		key(KeyEvent.KEYCODE_C, KeyEvent.KEYCODE_L);
		assertEquals(View.VISIBLE, activity.songListView.getVisibility());
		assertEquals("cl 1 bài hát", search());
		assertEquals("Chiếc Lá Cuối Cùng/Tuấn Ngọc", rows(R.id.lvSongs));
		// Media-previous clears the search, giving all 5 songs again.
		key(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
		assertEquals(" 5 bài hát", search());

		// Multi-tap: 4 4 gives h, then a different key starts its own letter.
		key(KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_8);
		// The number image shows while a multi-tap letter is still open.
		assertEquals(View.VISIBLE, activity.numberImage.getVisibility());
		key(KeyEvent.KEYCODE_7, KeyEvent.KEYCODE_7, KeyEvent.KEYCODE_7);
		// 4 4 gives h, 2 gives a, 8 gives t and 7 7 7 gives r, so "hatr" matches one song.
		assertEquals("hatr 1 bài hát", search());
		assertEquals("Hạ Trắng/Khánh Ly", rows(R.id.lvSongs));
		// After two seconds the same key adds a new letter.
		MainScreenSupport.idle(2000);
		assertEquals(View.INVISIBLE, activity.numberImage.getVisibility());
		key(KeyEvent.KEYCODE_7);
		// The late 7 adds p, and "hatrp" matches nothing.
		assertEquals("hatrp 0 bài hát", search());
		// Delete and page-up together bring back the full list.
		key(KeyEvent.KEYCODE_DEL, KeyEvent.KEYCODE_PAGE_UP);
		assertEquals(" 5 bài hát", search());

		// The on-screen keypad, shown by the keyboard button.
		click(R.id.btnKeyboard);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.keyboardView).getVisibility());
		// Keypad letters are added as typed, and so is the keypad's "0".
		for (String k : new String[] {"k", "h", "a", "n", "h", "l", "y", "0"}) {
			keypad(k);
		}
		assertEquals("khanhly0 0 bài hát", search());
		keypad("Xóa");
		// "Xóa" deletes the last character.
		assertEquals("khanhly 2 bài hát", search());
		assertEquals("Diễm Xưa/Khánh Ly, Hạ Trắng/Khánh Ly", rows(R.id.lvSongs));
		// Digits 0 and 1 from the keys are added as they are.
		key(KeyEvent.KEYCODE_1);
		assertEquals("khanhly1 0 bài hát", search());
	}

	@Test
	public void chooseQueuesInsertsAndRefuses() {
		ListView list = activity.findViewById(R.id.lvSongs);
		// Down, down, up leaves row 1 checked; two more ups stop at row 0 without wrapping.
		key(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_UP);
		assertEquals(1, checked(R.id.lvSongs));
		key(KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_UP);
		assertEquals(0, checked(R.id.lvSongs));
		// The first song chosen starts playing.
		key(KeyEvent.KEYCODE_ENTER);
		assertEquals("0", queue());
		assertEquals(MainActivity.STATE_PLAYING, activity.playState);
		assertEquals("Chiếc Lá Cuối Cùng - Tuấn Ngọc", text(R.id.headerText));
		surfaceCreated();
		assertTrue(activity.playbackController.isPlaying());
		// The song last in the queue is refused.
		key(KeyEvent.KEYCODE_ENTER);
		assertEquals("0", queue());
		key(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_ENTER);
		assertEquals("0 1", queue());
		assertEquals("Đêm Đông - Tuấn Ngọc", text(R.id.headerText));

		// Insert-first goes behind the playing song; with insert locked it adds at the end.
		click(R.id.btnKeyboard);
		// Two downs from row 1 reach row 3.
		key(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN);
		keypad("Ưu tiên");
		assertEquals("0 3 1", queue());
		// After btnLock, insert-first adds at the end, so row 4 goes behind song 1.
		click(R.id.btnLock);
		key(KeyEvent.KEYCODE_DPAD_DOWN);
		keypad("Ưu tiên");
		assertEquals("0 3 1 4", queue());

		// A song whose file is gone is not queued.
		assertTrue(new File(folder, SONGS[2]).delete());
		// Two "Lên" presses from row 4 reach row 2, whose file was just deleted, so "Chọn" adds
		// nothing.
		keypad("Lên");
		keypad("Lên");
		keypad("Chọn");
		assertEquals("0 3 1 4", queue());

		// A click chooses the row when it comes twice within half a second.
		list.performItemClick(null, 0, 0);
		assertEquals("0 3 1 4", queue());
		list.performItemClick(null, 0, 0);
		assertEquals("0 3 1 4 0", queue());
	}

	@Test
	public void queuePanelMovesAndRemoves() {
		// Enter is pressed on rows 0, 1, 2 and 4, skipping 3, with a move down after each row.
		for (int i = 0; i < 5; i++) {
			if (i != 3) {
				key(KeyEvent.KEYCODE_ENTER);
			}
			key(KeyEvent.KEYCODE_DPAD_DOWN);
		}
		assertEquals("0 1 2 4", queue());
		click(R.id.btnQueue);
		assertEquals(View.VISIBLE, activity.queueView.getVisibility());
		assertEquals(View.GONE, activity.songListView.getVisibility());
		// The panel lists the queue without song 0, the one playing.
		assertEquals("Đêm Đông/Tuấn Ngọc, Diễm Xưa/Khánh Ly, Mưa Hồng/Hồng Nhung", rows(R.id.listView));
		ListView panel = activity.findViewById(R.id.listView);
		// The .mkv row gets the video icon and the .mid row the audio icon, compared by bitmap
		// identity.
		assertSame(ElveRioPlayerApplication.getVideoIcon(), icon(panel, 0));
		assertSame(ElveRioPlayerApplication.getAudioIcon(), icon(panel, 2));

		// Keys: 1 moves up, 2 moves to the top, 3 removes.
		key(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_1);
		assertEquals("0 1 4 2", queue());
		assertEquals(1, checked(R.id.listView));
		// Key 2 moves song 4 to the top of the panel, right behind the playing song.
		key(KeyEvent.KEYCODE_2);
		assertEquals("0 4 1 2", queue());
		assertEquals(0, checked(R.id.listView));
		// Row 2 is now song 2; key 3 removes it and the check moves up to row 1.
		key(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_3);
		assertEquals("0 4 1", queue());
		assertEquals(1, checked(R.id.listView));

		// The same by buttons.
		click(R.id.btnMoveUp);
		assertEquals("0 1 4", queue());
		// Down checks song 4 at row 1. btnMoveFirst lifts it to row 0, and btnRemove then removes
		// it.
		key(KeyEvent.KEYCODE_DPAD_DOWN);
		click(R.id.btnMoveFirst);
		assertEquals("0 4 1", queue());
		click(R.id.btnRemove);
		assertEquals("0 1", queue());
		assertEquals("Đêm Đông/Tuấn Ngọc", rows(R.id.listView));

		// The song list's check marks follow the queue.
		key(KeyEvent.KEYCODE_F6);
		assertEquals(View.VISIBLE, activity.songListView.getVisibility());
		// Songs 0 and 1 are both checked, so the playing song counts as queued.
		assertEquals("Chiếc Lá Cuối Cùng/Tuấn Ngọc+, Đêm Đông/Tuấn Ngọc+, Diễm Xưa/Khánh Ly, Hạ Trắng/Khánh Ly, "
				+ "Mưa Hồng/Hồng Nhung", rows(R.id.lvSongs));
	}

	/**
	 * Returns the bitmap so assertSame compares the shared icon rather than drawable objects.
	 */
	private static Object icon(ListView list, int row) {
		ImageView type = list.getAdapter().getView(row, null, list).findViewById(R.id.imgType);
		return ((BitmapDrawable) type.getDrawable()).getBitmap();
	}

	@Test
	public void menuBackAndDialogs() {
		// The menu key shows the menu with play/pause focused; left and right move the focus.
		key(KeyEvent.KEYCODE_MENU);
		assertTrue(activity.menuVisible.get());
		assertEquals(View.VISIBLE, activity.bottomMenu.getVisibility());
		// The tooltip names the focused button.
		assertEquals("Phát/Dừng", text(R.id.lblToolTip));
		key(KeyEvent.KEYCODE_DPAD_RIGHT);
		assertTrue(activity.findViewById(R.id.btnNext).isFocused());
		assertEquals("Qua bài", text(R.id.lblToolTip));
		// Left twice from btnNext passes play/pause and reaches btnQueue.
		key(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_LEFT);
		assertTrue(activity.findViewById(R.id.btnQueue).isFocused());
		assertEquals("Đã chọn", text(R.id.lblToolTip));
		key(KeyEvent.KEYCODE_MENU);
		assertFalse(activity.menuVisible.get());
		assertEquals(View.INVISIBLE, activity.bottomMenu.getVisibility());

		// A touch shows it; it hides itself after 30 seconds.
		long now = SystemClock.uptimeMillis();
		// A touch down at (100, 100) with no pointer meta state.
		activity.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
		assertEquals(View.VISIBLE, activity.bottomMenu.getVisibility());
		// At 29 s the menu is still shown; the further 1000 ms reaches the 30 s timeout.
		MainScreenSupport.idle(29000);
		assertEquals(View.VISIBLE, activity.bottomMenu.getVisibility());
		MainScreenSupport.idle(1000);
		assertEquals(View.INVISIBLE, activity.bottomMenu.getVisibility());
		assertFalse(activity.menuVisible.get());

		// Back closes an open panel first, then asks to exit.
		key(KeyEvent.KEYCODE_F7);
		assertEquals(View.VISIBLE, activity.queueView.getVisibility());
		// The dialog showing before Back is saved, to prove that closing the panel opens no new
		// dialog.
		Dialog loading = ShadowDialog.getLatestDialog();
		key(KeyEvent.KEYCODE_BACK);
		assertEquals(View.GONE, activity.queueView.getVisibility());
		assertSame(loading, ShadowDialog.getLatestDialog());
		key(KeyEvent.KEYCODE_BACK);
		AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.exit_confirm), Shadows.shadowOf(exit).getMessage());
		// The negative answer keeps the screen open.
		exit.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		MainScreenSupport.idle(0);
		assertFalse(exit.isShowing());
		assertFalse(activity.isFinishing());

		// Settings asks before dropping a queued song.
		key(KeyEvent.KEYCODE_F6, KeyEvent.KEYCODE_ENTER);
		assertEquals("0", queue());
		click(R.id.btnSettings);
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Tất cả bài hát đã chọn sẽ bị mất hết, bạn có muốn vào cài đặt không?",
				Shadows.shadowOf(ask).getMessage());
		ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		MainScreenSupport.idle(0);
		assertEquals("0", queue());
		click(R.id.btnSettings);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		MainScreenSupport.idle(0);
		assertTrue(SongQueue.getInstance().isEmpty());
		assertEquals(SettingsActivity.class.getName(),
				Shadows.shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void volumeKeysStepWithinRangeAndBarHides() {
		assertEquals(15, MainActivity.maxVolume);
		// Volume starts at 14, so one plus reaches 15 and a second plus stays at 15.
		key(KeyEvent.KEYCODE_PLUS);
		assertEquals(15, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(View.VISIBLE, activity.volumeBar.getVisibility());
		assertEquals(15, activity.volumeBar.getValue());
		key(KeyEvent.KEYCODE_PLUS);
		assertEquals(15, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		// From 1, two minus presses stop at 0, never below.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
		key(KeyEvent.KEYCODE_MINUS, KeyEvent.KEYCODE_MINUS);
		assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(0, activity.volumeBar.getValue());
		// The bar hides 5000 ms after the last key: it is still visible at 4900 and hidden at
		// 5000.
		MainScreenSupport.idle(4900);
		assertEquals(View.VISIBLE, activity.volumeBar.getVisibility());
		MainScreenSupport.idle(100);
		assertEquals(View.INVISIBLE, activity.volumeBar.getVisibility());
		// The system's volume keys are left to the system.
		assertFalse(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
	}

	@Test
	public void anyOtherKeyEndsTheLetterCycle() {
		// Within two seconds a second press of the same key would replace the letter it typed.
		key(KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_DEL, KeyEvent.KEYCODE_4);
		assertEquals("g", text(R.id.txtSearch));
		// 2 gives a, and 1 is added as it is and ends the cycle, so the next 2 starts a new a.
		key(KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_2);
		assertEquals("ga1a", text(R.id.txtSearch));
		// A quick 2 again cycles that last letter from a to b.
		key(KeyEvent.KEYCODE_2);
		assertEquals("ga1b", text(R.id.txtSearch));
		// Afterwards the box holds only the new letter, so Back emptied it.
		key(KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_2);
		assertEquals("a", text(R.id.txtSearch));
	}

	@Test
	public void insertFirstWhilePausedGoesBehindTheCurrentSong() {
		// Enter plays song 0, and the surface lets playback start before the pause.
		key(KeyEvent.KEYCODE_ENTER);
		surfaceCreated();
		key(KeyEvent.KEYCODE_MEDIA_PAUSE);
		assertEquals(MainActivity.STATE_PAUSE, activity.playState);
		// Three downs reach row 3, and insert-first puts it right behind paused song 0.
		key(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN);
		keypad("Ưu tiên");
		assertEquals("0 3", queue());
		// Next drops song 0 and plays song 3.
		key(KeyEvent.KEYCODE_MEDIA_NEXT);
		assertEquals("3", queue());
		assertEquals("Hạ Trắng - Khánh Ly", text(R.id.headerText));
	}

	@Test
	public void songQueuedTwiceKeepsItsCheckMark() {
		// This queues 0, then 1, then 0 again, which is allowed since 1 is last at that point.
		key(KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_DPAD_UP,
				KeyEvent.KEYCODE_ENTER);
		assertEquals("0 1 0", queue());
		// Next leaves "1 0"; song 0 is still queued, so its check mark stays.
		key(KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.KEYCODE_F6);
		assertEquals("1 0", queue());
		assertEquals("Chiếc Lá Cuối Cùng/Tuấn Ngọc+, Đêm Đông/Tuấn Ngọc+, Diễm Xưa/Khánh Ly, Hạ Trắng/Khánh Ly, "
				+ "Mưa Hồng/Hồng Nhung", rows(R.id.lvSongs));
		// The panel holds only song 0, at row 0, so key 3 removes it.
		key(KeyEvent.KEYCODE_F7, KeyEvent.KEYCODE_3);
		assertEquals("1", queue());
		// Only song 1 is still checked.
		key(KeyEvent.KEYCODE_F6);
		assertEquals("Chiếc Lá Cuối Cùng/Tuấn Ngọc, Đêm Đông/Tuấn Ngọc+, Diễm Xưa/Khánh Ly, Hạ Trắng/Khánh Ly, "
				+ "Mưa Hồng/Hồng Nhung", rows(R.id.lvSongs));
	}
}
