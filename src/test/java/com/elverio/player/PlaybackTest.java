/*
 * Drives the main screen through whole playback scenarios under Robolectric. Each test builds a
 * song folder and gives the videos their durations through ShadowMediaPlayer. It then starts the
 * activity with open, presses remote keys and buttons, and advances time with run or runUntil.
 * Both of these move time only through step: it fires surfaceCreated when the video surface turns
 * visible, advances the clock 10 ms, drains a bounded number of looper tasks and, for the native
 * player, sleeps 10 ms of real time. The fields are set per test and shared by all helpers, and
 * stop empties the singleton SongQueue so no queue leaks between tests.
 */
package com.elverio.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Playback from the main screen. Videos and .mid play in Robolectric's MediaPlayer on the looper's
 * clock; the native player runs on the real clock (a file of n bytes lasts n / 16 ms).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostAudioManager.class, HostToast.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlaybackTest {
	// Base names that the tests join with an extension to make file names; ERROR is the toast text
	// the screen shows when a song fails and the queue moves on.
	private static final String A = "Anh Còn Nợ Em - Quang Dũng", B = "Biển Nhớ - Khánh Ly", C = "Cát Bụi - Trịnh Công Sơn",
			D = "Diễm Xưa - Khánh Ly", H = "Hạ Trắng - Khánh Ly", ERROR = "Có lỗi xảy ra, chuyển qua bài kế tiếp.";
	// Set by each test before any helper runs, since path, media, file and write all resolve names
	// against it.
	private File folder;
	private ActivityController<MainActivity> controller;
	private MainActivity a;
	// Visibility of the video surface at the previous step, so surfaceCreated fires once per
	// change from hidden to shown, not on every 10 ms step.
	private boolean surfaceShown;

	@After
	public void stop() {
		// Driving the activity to destroy stops its players and handlers before the next test
		// starts a new one.
		controller.pause().stop().destroy();
		// SongQueue is a singleton, so without this the next test would start with these songs
		// still queued.
		SongQueue.getInstance().clear();
	}

	@Test
	public void videoSongPlaysItsCompanionTracksInTheNativePlayerAndSwitchesVocal() throws Exception {
		folder = MainScreenSupport.songFolder(B + ".mp4", B + ".kar"); // .kar 1000 ms
		// At n / 16 ms the 32000-byte .voc lasts twice as long as the .kar, so it can still be
		// playing after the .kar has ended.
		file(B + ".voc", 32000); // 2000 ms
		// The 3000 ms video outlasts both native tracks, so the queue empties only after they have
		// ended.
		open(3000, B + ".mp4");
		choose(0);
		assertTrue(a.hasKaraokeTrack);
		// A video with a .kar and a .voc companion counts three successful loads.
		assertEquals(3, a.skplayerGetLoadSuccessCount());
		// real is true because the native player follows wall-clock time; 200 ms lets it report
		// ready and the video start.
		run(200, true);
		assertEquals(DataSource.toDataSource(path(B + ".mp4")), Shadows.shadowOf(a.playbackController.mediaPlayer).getDataSource());
		assertEquals(1, MainActivity.vocalTrack); // onReady: the native player opened on track 0
		click(R.id.btnAudio);
		assertEquals(0, MainActivity.vocalTrack);
		// Track 1, the .voc, runs past the .kar's 1000 ms; back on track 0 the .kar has ended.
		runUntil(() -> a.skplayerGetCurrentPosition() > 1100, 2000, true);
		// Track 1 has 2000 ms and is only a little past 1100, so it has not ended.
		assertFalse(a.skplayerIsEnd());
		click(R.id.btnAudio);
		assertEquals(1, MainActivity.vocalTrack);
		// Coming back to track 0 beyond 1100 ms is past the .kar's 1000 ms, so its end is reported
		// at once.
		assertTrue(a.skplayerIsEnd());
		// The video's end closes the native tracks too.
		runUntil(() -> SongQueue.getInstance().isEmpty(), 3000, false);
		// Zero tracks shows the native player was closed along with the video, not left holding
		// them.
		assertEquals(0, a.skplayerGetTrackCount());
		assertEquals("Xin chọn bài hát", text(a.messageView));
	}

	@Test
	public void lyricsOfEachFormatShowTheirLinesAtTheirTimesWithTheSungPartHighlighted() throws Exception {
		folder = MainScreenSupport.songFolder(C + ".mid");
		// Two lines of two words, each word stamped in milliseconds, written in UTF-16 to cover
		// that encoding.
		write(C + ".txt", "[500]Cát [1000]bụi\r\n[1500]cuộc [2000]đời\r\n", StandardCharsets.UTF_16);
		file(D + ".mp3", 32000);
		// The words are timed at 300, 600, 1000 and 1300 ms, and each param element forms one
		// line.
		write(D + ".xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<data>\n<param>\n<i va=\"00:00:300\"> Mưa</i>\n"
				+ "<i va=\"00:00:600\"> vẫn</i>\n</param>\n<param>\n<i va=\"00:01:000\"> mưa</i>\n<i va=\"00:01:300\"> bay</i>\n"
				+ "</param>\n</data>\n", StandardCharsets.UTF_8);
		file(H + ".mp3", 32000);
		// LRC with a title tag, line stamps and word stamps: words at 300 and 600 ms, then at 1000
		// and 1300 ms.
		write(H + ".lrc", "[ti:Hạ Trắng]\n[00:00.30]<00:00.30>Gọi <00:00.60>nắng <00:01.00>\n"
				+ "[00:01.00]<00:01.00>trên <00:01.30>vai <00:01.80>\n", StandardCharsets.UTF_16);
		open(3000, C + ".mid");
		choose(0);
		choose(1);
		choose(2);
		assertFalse(a.hasKaraokeTrack); // the .mid plays in KaraokePlayer
		runUntil(() -> a.playbackController.getCurrentPosition() >= 1200, 2000, false);
		assertLines("Cát bụi", "cuộc đời", 1);
		// The first line is sung up to the split, the second waits in plain colours.
		Bitmap shot = drawLyrics();
		// 80 dp in pixels plus the adapter's progress offset; the check below allows one pixel
		// either side of it for rounding.
		int split = Math.round(80 * a.getResources().getDisplayMetrics().density + a.lyricAdapter.getProgressOffset());
		// Rows 0 to 94 hold the first line, where the highlight colour must end at split and black
		// must begin there.
		int[] sung = span(shot, 0xFF42A5F5, 0, 95), plain = span(shot, 0xFF000000, 0, 95);
		assertTrue(sung[0] < split && sung[1] <= split + 1 && plain[0] >= split - 1 && plain[1] > split);
		// Rows 100 to 179 hold the second line, drawn wholly in black.
		assertNotNull(span(shot, 0xFF000000, 100, 180));
		assertNull(span(shot, 0xFF42A5F5, 100, 180));
		runUntil(() -> a.playbackController.getCurrentPosition() >= 2200, 1500, false);
		assertLines("Cát bụi", "cuộc đời", 2);

		// The .mp3 plays in the native player, unlike the .mid, so hasKaraokeTrack turns true when
		// it starts.
		runUntil(() -> a.hasKaraokeTrack, 1500, false); // the .mp3 with .xml lyrics
		// Native positions run on real time; at 500 ms the first word is under way, and at 1100
		// the second line has begun.
		runUntil(() -> a.skplayerGetCurrentPosition() >= 500, 1500, true);
		assertLines("Mưa vẫn", "mưa bay", 1);
		runUntil(() -> a.skplayerGetCurrentPosition() >= 1100, 1500, true);
		assertLines("Mưa vẫn", "mưa bay", 2);
		runUntil(() -> SongQueue.getInstance().getFirst() == 2, 2000, true); // the .mp3 with .lrc lyrics
		runUntil(() -> a.skplayerGetCurrentPosition() >= 500, 1500, true);
		assertLines("Gọi nắng", "trên vai", 1);
		runUntil(() -> a.skplayerGetCurrentPosition() >= 1100, 1500, true);
		assertLines("Gọi nắng", "trên vai", 2);
		// Each 32000-byte .mp3 lasts 2000 ms, so this waits out the last song.
		runUntil(() -> SongQueue.getInstance().isEmpty(), 2000, true);
	}

	@Test
	public void headerShowsThePlayingSongThenTheNextEvery20Seconds() throws Exception {
		folder = MainScreenSupport.songFolder(B + ".mp4", H + ".mp4");
		// 120000 ms keeps both videos playing through the 60 s of header checks.
		open(120000, B + ".mp4", H + ".mp4");
		choose(0);
		assertHeader(B, R.drawable.ic_action_play_header);
		// Every 20 s the header turns from the playing song to the next one; with nothing queued
		// behind it, it shows the no-next-song text.
		run(20000, false);
		assertHeader("Chưa có bài tiếp theo", R.drawable.ic_action_next_header);
		// Adding a song shows it at once with the add-to-queue icon.
		choose(1);
		assertHeader(H, R.drawable.ic_action_add_to_queue_header);
		run(20000, false);
		assertHeader(B, R.drawable.ic_action_play_header);
		run(20000, false);
		assertHeader(H, R.drawable.ic_action_next_header);
	}

	@Test
	public void pauseResumeRepeatStopAndSkipMoveThroughTheQueue() throws Exception {
		folder = MainScreenSupport.songFolder(B + ".mp4", H + ".mp4");
		file(D + ".mp3", 32000);
		// Only the first video gets 60 s here; media gives the second 1000 ms, so it ends soon
		// after it starts.
		open(60000, B + ".mp4");
		media(H + ".mp4", 1000);
		choose(0);
		choose(1);
		choose(2);
		run(1000, false);
		// Leaving the screen releases the video's player; coming back makes it again where it was.
		controller.pause();
		run(10, false);
		// A null player shows pause released it rather than only pausing it.
		assertNull(a.playbackController.mediaPlayer);
		controller.resume();
		run(100, false);
		ShadowMediaPlayer video = Shadows.shadowOf(a.playbackController.mediaPlayer);
		// The new player resumes at the 1000 ms reached before the pause, not at zero.
		assertTrue(video.getCurrentPositionRaw() >= 1000);
		key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
		assertEquals(MainActivity.STATE_PAUSE, a.playState);
		assertEquals(ShadowMediaPlayer.State.PAUSED, video.getState());
		run(500, false);
		click(R.id.btnPlayPause);
		assertEquals(ShadowMediaPlayer.State.STARTED, video.getState());
		click(R.id.btnRepeat);
		run(100, false);
		// Repeat restarted the video, so after 100 ms it is still under 200.
		assertTrue(video.getCurrentPositionRaw() < 200);

		// Stop from the remote ends the song but keeps the queue; play then moves on.
		a.handler.obtainMessage(6).sendToTarget();
		run(10, false);
		assertEquals(ShadowMediaPlayer.State.END, video.getState());
		// All three songs are still queued; only the playing song's player ended.
		assertEquals(3, SongQueue.getInstance().size());
		key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
		assertEquals(1, SongQueue.getInstance().getFirst());
		assertTrue(a.hasKaraokeTrack);

		// The .mp3 in the native player keeps its position while paused; repeat rewinds and plays.
		run(300, true);
		key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
		int paused = a.skplayerGetCurrentPosition();
		// A real sleep, because a paused native player that kept running would show a different
		// position on the real clock.
		Thread.sleep(200);
		assertEquals(paused, a.skplayerGetCurrentPosition());
		click(R.id.btnRepeat);
		assertEquals(MainActivity.STATE_PLAYING, a.playState);
		assertTrue(a.skplayerGetCurrentPosition() < paused);

		// The next song is the 1000 ms video, so the queue empties within the 1500 ms wait.
		click(R.id.btnNext);
		assertEquals(2, SongQueue.getInstance().getFirst());
		assertFalse(a.hasKaraokeTrack);
		runUntil(() -> SongQueue.getInstance().isEmpty(), 1500, false);
		assertEquals("Xin chọn bài hát", text(a.messageView));
	}

	@Test
	public void songsThatFailToPlayMoveOnToTheNext() throws Exception {
		folder = MainScreenSupport.songFolder(B + ".mp4", D + ".mp3", H + ".mp4");
		// Setting this data source throws, so the first song fails before it plays.
		ShadowMediaPlayer.addException(DataSource.toDataSource(path(B + ".mp4")), new IOException("không đọc được"));
		open(60000, H + ".mp4");
		choose(0);
		choose(1);
		choose(2);
		// The .mp3 goes missing before its turn, so the native player cannot load it.
		assertTrue(new File(folder, D + ".mp3").delete());
		run(100, false);
		assertEquals(ERROR, ShadowToast.getTextOfLatestToast());
		// Cleared so that the next assertion can only pass on a second, new error toast.
		ShadowToast.reset();
		assertEquals(1, SongQueue.getInstance().getFirst());
		// The .mp3 has just failed to load, so it adds no successful load.
		assertEquals(0, a.skplayerGetLoadSuccessCount());
		runUntil(() -> SongQueue.getInstance().getFirst() == 2, 2000, false);
		assertEquals(ERROR, ShadowToast.getTextOfLatestToast());
		run(100, false);
		assertTrue(a.playbackController.isPlaying());
	}

	@Test
	public void dspPanelSetsTheEqualizerAndTheTone() throws Exception {
		folder = MainScreenSupport.songFolder(B + ".mp4");
		// 160000 bytes last 10000 ms in the native player.
		file(A + ".mp3", 160000);
		open(60000, B + ".mp4");
		choose(0);
		key(KeyEvent.KEYCODE_F5);
		assertEquals(View.VISIBLE, a.dspView.getVisibility());
		key(KeyEvent.KEYCODE_DPAD_UP);
		// Each press moves the selected band by 1/6 around its middle of 1; the first value is 0
		// only when all bands are at the middle.
		assertEq(1, 7f / 6, 1, 1);
		key(KeyEvent.KEYCODE_DPAD_RIGHT);
		key(KeyEvent.KEYCODE_DPAD_DOWN);
		assertEq(1, 7f / 6, 5f / 6, 1);
		key(KeyEvent.KEYCODE_DPAD_LEFT);
		key(KeyEvent.KEYCODE_DPAD_DOWN);
		assertEq(1, 1, 5f / 6, 1);
		key(KeyEvent.KEYCODE_DPAD_RIGHT);
		key(KeyEvent.KEYCODE_DPAD_UP); // all three at the middle: off
		assertEquals(0, AudioEngineState.eq()[0], 0);
		// Two steps right from the second band reach the tone, which two presses of UP raise to 2.
		key(KeyEvent.KEYCODE_DPAD_RIGHT);
		key(KeyEvent.KEYCODE_DPAD_RIGHT);
		key(KeyEvent.KEYCODE_DPAD_UP);
		key(KeyEvent.KEYCODE_DPAD_UP);
		assertEquals(2, AudioEngineState.pitch());

		// A video song without companion tracks has no tone change.
		choose(1);
		click(R.id.btnNext);
		assertFalse(a.hasKaraokeTrack);
		key(KeyEvent.KEYCODE_F5);
		key(KeyEvent.KEYCODE_DPAD_UP);
		assertEquals("Định dạng nhạc không hỗ trợ tăng giảm Tone.", ShadowToast.getTextOfLatestToast());
		// The refused change leaves the pitch at 2 from the earlier song.
		assertEquals(2, AudioEngineState.pitch());
	}

	@Test
	public void randomModeEmptiesTheQueueAndPlaysRandomSongsUntilOneIsChosen() throws Exception {
		String[] songs = {B + ".mp4", D + ".mp4", H + ".mp4"};
		folder = MainScreenSupport.songFolder(songs);
		// Videos of 1000 ms make a new random song start every second.
		open(1000, songs);
		choose(0);
		choose(1);
		// Random mode drops the songs waiting behind the one playing, leaving a queue of one.
		click(R.id.btnRandomMode);
		assertTrue(a.autoMode);
		assertEquals(1, SongQueue.getInstance().size());
		run(100, false);
		Object first = a.playbackController.mediaPlayer;
		run(1000, false);
		assertTrue(a.autoMode);
		assertEquals(1, SongQueue.getInstance().size());
		// A different player object shows that the first random song ended and another started.
		assertNotEquals(first, a.playbackController.mediaPlayer);
		assertTrue(a.playbackController.isPlaying());

		// Chooses a row other than the song now playing.
		int chosen = (SongQueue.getInstance().getFirst() + 1) % songs.length;
		choose(chosen);
		assertFalse(a.autoMode);
		assertEquals(chosen, SongQueue.getInstance().getFirst());
		assertEquals(1, SongQueue.getInstance().size());
		run(100, false);
		// The player now reads the chosen file, which replaced the random song.
		assertEquals(DataSource.toDataSource(path(songs[chosen])), Shadows.shadowOf(a.playbackController.mediaPlayer).getDataSource());
	}

	@Test
	public void scoringShowsAScoreAndReviewBeforeTheNextSong() throws Exception {
		String[] songs = {B + ".mp4", D + ".mp4", H + ".mp4"};
		folder = MainScreenSupport.songFolder(songs);
		open(30000, songs);
		// Scoring is turned on before any song plays.
		click(R.id.btnScoring);
		assertTrue(MainActivity.scoringEnabled);
		choose(0);
		choose(1);
		choose(2);
		// 30100 ms is just past the first video's 30000.
		run(30100, false);
		assertEquals(View.VISIBLE, a.scoreView.getVisibility());
		// The one native track is the score sound.
		assertEquals(1, a.skplayerGetTrackCount()); // score.mp3
		run(6000, false);
		int score = Integer.parseInt(a.scoreText.getText().toString());
		assertTrue(score >= 70 && score <= 100);
		// The review must come from the message list for the score's band: 100, 90 and up, 80 and
		// up, otherwise 70 and up.
		String[] reviews = score == 100 ? a.scoring100Messages : score >= 90 ? a.scoring90Messages
				: score >= 80 ? a.scoring80Messages : a.scoring70Messages;
		assertTrue(Arrays.asList(reviews).contains(a.reviewText.getText().toString()));
		// The finished song stays first while its score shows.
		assertEquals(0, SongQueue.getInstance().getFirst());
		// The score closes within the next 8 s and song 1 starts.
		run(8000, false);
		assertEquals(View.GONE, a.scoreView.getVisibility());
		assertEquals(1, SongQueue.getInstance().getFirst());
		assertTrue(a.playbackController.isPlaying());

		click(R.id.btnScoring); // off: the next song follows at once
		// With scoring off the 30 s video ends and song 2 follows with no score screen.
		run(30000, false);
		assertEquals(View.GONE, a.scoreView.getVisibility());
		assertEquals(2, SongQueue.getInstance().getFirst());
		assertTrue(a.playbackController.isPlaying());
	}

	/** Gives the videos their media info (the host's part) and starts the main screen. */
	private void open(int durationMs, String... videos) throws Exception {
		for (String video : videos) {
			// Each video must have media info before its path is set on a MediaPlayer.
			media(video, durationMs);
		}
		MainScreenSupport.loadCatalogue(folder);
		SongQueue.getInstance().clear();
		controller = MainScreenSupport.start();
		a = controller.get();
	}

	private String path(String name) {
		return new File(folder, name).getPath();
	}

	private void media(String name, int durationMs) {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path(name)), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
	}

	private void file(String name, int size) throws IOException {
		// Zero bytes: only the size matters, and the native player gives n bytes n / 16 ms.
		Files.write(new File(folder, name).toPath(), new byte[size]);
	}

	private void write(String name, String content, Charset charset) throws IOException {
		Files.write(new File(folder, name).toPath(), content.getBytes(charset));
	}

	private void key(int code) {
		// Only the key-down is sent; the screen acts on it alone.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
	}

	private void click(int id) {
		a.findViewById(id).performClick();
	}

	/** Chooses a song from the song list with the remote's keys; its ids follow the rows. */
	private void choose(int row) {
		ListView list = a.findViewById(R.id.lvSongs);
		// F6 brings up the song list when it is hidden.
		if (a.songListView.getVisibility() != View.VISIBLE) {
			key(KeyEvent.KEYCODE_F6);
		}
		// Each arrow press moves the checked row by one toward the target.
		while (list.getCheckedItemPosition() != row) {
			key(list.getCheckedItemPosition() < row ? KeyEvent.KEYCODE_DPAD_DOWN : KeyEvent.KEYCODE_DPAD_UP);
		}
		key(KeyEvent.KEYCODE_ENTER);
	}

	/** Runs ms of the looper's clock (and with real, of real time) in steps; see step. */
	private void run(long ms, boolean real) throws InterruptedException {
		// In 10 ms steps: run(1000, …) makes 100 steps.
		for (long t = 0; t < ms; t += 10) {
			step(real);
		}
	}

	private void runUntil(BooleanSupplier done, long maxMs, boolean real) throws InterruptedException {
		// The condition is checked before each step; after maxMs of steps the assert fails, for
		// example after 200 steps for 2000 ms.
		for (long t = 0; !done.getAsBoolean(); t += 10) {
			assertTrue("waited " + maxMs + " ms", t < maxMs);
			step(real);
		}
		// One more step lets tasks posted by the change that met the condition run before the test
		// asserts.
		step(real);
	}

	/**
	 * Does the host's part, creating the video surface when the player shows it, and runs 10 ms
	 * of tasks, a bounded number, since the lyric update resends itself at once.
	 */
	private void step(boolean real) throws InterruptedException {
		SurfaceView view = a.findViewById(R.id.defaultSurfaceView);
		boolean shown = view.getVisibility() == View.VISIBLE;
		if (shown && !surfaceShown) {
			for (SurfaceHolder.Callback callback : new ArrayList<>(Shadows.shadowOf(view).getFakeSurfaceHolder().getCallbacks())) {
				callback.surfaceCreated(view.getHolder());
			}
		}
		surfaceShown = shown;
		// The clock moves first, so tasks due within these 10 ms are ready to run.
		ShadowSystemClock.advanceBy(Duration.ofMillis(10));
		ShadowLooper looper = Shadows.shadowOf(Looper.getMainLooper());
		// At most 20 tasks, since a task that reposts itself at once would keep the looper from
		// ever being idle.
		for (int i = 0; i < 20 && !looper.isIdle(); i++) {
			looper.runOneTask();
		}
		if (real) {
			Thread.sleep(10);
		}
	}

	private void assertLines(String primary, String secondary, int singer) {
		assertEquals(primary, a.lyricAdapter.getPrimaryText());
		assertEquals(secondary, a.lyricAdapter.getSecondaryText());
		assertEquals(singer, a.lyricAdapter.getActiveSinger());
		assertTrue(a.lyricAdapter.isWordActive());
	}

	private void assertHeader(String text, int icon) {
		assertEquals(View.VISIBLE, a.headerView.getVisibility());
		assertEquals(text, text(a.headerView.findViewById(R.id.headerText)));
		// Compares the resource id that the header icon's background drawable was created from.
		assertEquals(icon, Shadows.shadowOf(a.headerView.findViewById(R.id.headerIcon).getBackground()).getCreatedFromResId());
	}

	private static void assertEq(float... state) {
		// A tolerance of 0.001 absorbs float rounding in the 1/6 steps.
		assertArrayEquals(state, AudioEngineState.eq(), 0.001f);
	}

	private Bitmap drawLyrics() {
		KaraokeLyric view = a.lyricView;
		// Width fixed at 960 pixels; the height keeps the view's laid-out height.
		view.measure(View.MeasureSpec.makeMeasureSpec(960, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(view.getHeight(), View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 960, view.getMeasuredHeight());
		Bitmap shot = Bitmap.createBitmap(960, view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(shot));
		return shot;
	}

	/** The lowest and highest x of the pixels of exactly this colour in rows y0 to y1, or null. */
	private static int[] span(Bitmap shot, int color, int y0, int y1) {
		int[] span = null;
		// y1 is exclusive and clipped to the bitmap's height.
		for (int y = y0; y < Math.min(y1, shot.getHeight()); y++) {
			for (int x = 0; x < shot.getWidth(); x++) {
				if (shot.getPixel(x, y) == color) {
					// Each match widens the span, so a single pixel gives {x, x}.
					span = span == null ? new int[] {x, x} : new int[] {Math.min(span[0], x), Math.max(span[1], x)};
				}
			}
		}
		return span;
	}

	private static String text(Object view) {
		// Reads the view's private text field by reflection, the text that the view draws.
		return ReflectionHelpers.getField(view, "text");
	}
}
