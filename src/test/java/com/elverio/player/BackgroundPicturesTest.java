/*
 * Runs MainActivity under Robolectric with a one-song catalogue, a photo folder chosen through the
 * real settings screen, and a song queued with Enter, then checks what shows behind the song. Time
 * moves in two ways: ShadowSystemClock.advanceBy makes delayed messages due, and runUntil then
 * runs them one by one while real threads decode pictures and serve the remote's socket. The
 * karaoke_background setting picks the mode. Left unset, it gives the photo slideshow; 2 plays
 * skplayer1.mp4 and 1 plays key_video_path. SongQueue is a singleton, so close empties it after
 * each test.
 */
package com.elverio.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceFragment;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.elverio.photo.PhotoView;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.util.DataSource;

/** Background of the main screen: the photo slideshow, pictures pushed by the remote, the background video. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = HostAudioManager.class)
public class BackgroundPicturesTest {
	private ActivityController<MainActivity> controller;

	@After
	public void close() {
		if (controller != null) {
			// Takes the started activity through its full shutdown before the next test starts
			// another one.
			controller.pause().stop().destroy();
		}
		SongQueue.getInstance().clear();
	}

	private static byte[] jpeg(int width, int height) {
		Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		b.eraseColor(0xff2288aa);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Returns bytes rather than a file, because the same kind of picture is written to disk
		// for the slideshow and sent over the socket for the push.
		b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	private static void write(File f, byte[] bytes) throws IOException {
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(bytes);
		}
	}

	private static Bitmap shown(PhotoView v) {
		return v.getDrawable() == null ? null : ((BitmapDrawable) v.getDrawable()).getBitmap();
	}

	/**
	 * Runs the main looper's due messages, in real time while the loader's threads work, until done
	 * or the time is up. A playing song's lyric update (104) posts itself again at once, so idling
	 * the looper would spin until the song ends.
	 */
	private static void runUntil(long millis, BooleanSupplier done) throws InterruptedException {
		long end = System.nanoTime() + millis * 1000000;
		while (!done.getAsBoolean() && System.nanoTime() < end) {
			// A next time of 0 is taken as nothing scheduled, and a later time is not run until
			// the clock is advanced to it.
			long next = ShadowLooper.shadowMainLooper().getNextScheduledTaskTime().toMillis();
			if (next > 0 && next <= SystemClock.uptimeMillis()) {
				// Running one task at a time means a message that posts itself again cannot keep
				// this loop from checking done.
				ShadowLooper.shadowMainLooper().runOneTask();
			} else {
				// A real sleep lets the loader and socket threads make progress.
				Thread.sleep(5);
			}
		}
	}

	private static boolean showing(PhotoView v, int width) {
		return shown(v) != null && shown(v).getWidth() == width;
	}

	private static int width(String photo) {
		// Matches the sizes playMp3 writes: a.jpg is 64 wide and b.jpg is 48 wide.
		return photo.endsWith("/a.jpg") ? 64 : 48;
	}

	/**
	 * On the settings screen, the photo folder entry, the first storage root, then the folder
	 * chooser's answer: folder.
	 */
	private static void choosePhotoFolder(File folder) {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
		assertEquals("Thư mục ảnh nền", fragment.findPreference("photo_path").getTitle());
		fragment.findPreference("photo_path").performClick(fragment.getPreferenceScreen());
		ShadowLooper.idleMainLooper();
		// Item 0 is the first storage root, the primary external storage.
		Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ShadowLooper.idleMainLooper();
		ShadowActivity.IntentForResult chooser = Shadows.shadowOf(settings).getNextStartedActivityForResult();
		// Type 0 asks the chooser for a folder, not a file.
		assertEquals(0, chooser.intent.getIntExtra("type", 0));
		// The chooser is never run. Its answer is fed back as a file URI, which the settings
		// screen stores as key_photo_path.
		Shadows.shadowOf(settings).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(folder)));
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Two JPEG files in a photo folder chosen on the settings screen, a catalogue holding one .mp3 song (two minutes long at the
	 * stand-in's rate), the main screen started, Enter pressed on the song list.
	 */
	private MainActivity playMp3() throws Exception {
		File folder = MainScreenSupport.songFolder("Hạ Trắng - Khánh Ly.mp3");
		write(new File(folder, "Hạ Trắng - Khánh Ly.mp3"), new byte[2000000]);
		MainScreenSupport.loadCatalogue(folder);
		File photos = new File(Environment.getExternalStorageDirectory(), "Ảnh nền");
		photos.mkdirs();
		write(new File(photos, "a.jpg"), jpeg(64, 32));
		write(new File(photos, "b.jpg"), jpeg(48, 48));
		choosePhotoFolder(photos);
		assertEquals(photos.getAbsolutePath(), PlayerUtils.getPrefString(RuntimeEnvironment.getApplication(), "key_photo_path"));
		// SongListLoadTask does this past the licence check.
		PhotoManager.getInstance().loadPhotoPaths();
		controller = MainScreenSupport.start();
		MainActivity a = controller.get();
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		assertEquals(1, SongQueue.getInstance().size());
		return a;
	}

	@Test
	public void slideshowShowsThePhotoFolderAndAPushedPictureShowsAndHides() throws Exception {
		MainActivity a = playMp3();
		// With karaoke_background unset there is no background video, so the surface stays hidden.
		assertEquals(View.GONE, a.findViewById(R.id.defaultSurfaceView).getVisibility());
		PhotoView bg = a.backgroundPhoto;
		// Waits until the view has taken a picture from the folder and shows a bitmap of the width
		// that picture was written with.
		runUntil(5000, () -> bg.getLocation().endsWith(".jpg") && showing(bg, width(bg.getLocation())));
		String first = bg.getLocation();
		assertTrue(first, first.endsWith("/a.jpg") || first.endsWith("/b.jpg"));
		assertTrue(showing(bg, width(first)));
		// Every 30 s another random pick; with two pictures the other one comes within a few turns.
		for (int i = 0; i < 20 && first.equals(bg.getLocation()); i++) {
			// On each turn, at most 20, the change message must be pending. Advancing 30 s makes
			// it due, and the short run lets the new pick load.
			assertTrue(a.handler.hasMessages(MainActivity.MESSAGE_CHANGEBACKGROUND));
			ShadowSystemClock.advanceBy(30, TimeUnit.SECONDS);
			runUntil(200, () -> !first.equals(bg.getLocation()));
		}
		assertNotEquals(first, bg.getLocation());
		runUntil(5000, () -> showing(bg, width(bg.getLocation())));
		assertTrue(showing(bg, width(bg.getLocation())));
		assertTrue(a.hasKaraokeTrack);

		// The remote sends a picture: command 22, its length, its bytes.
		byte[] pushed = jpeg(40, 30);
		// Port 6789 on the device itself. The command byte, a big-endian 4-byte length and the
		// JPEG bytes follow in that order.
		try (Socket s = new Socket("127.0.0.1", 6789)) {
			DataOutputStream out = new DataOutputStream(s.getOutputStream());
			out.writeByte(22);
			out.writeInt(pushed.length);
			out.write(pushed);
			out.flush();
			// The wait stays inside the try, so the connection is still open while the picture is
			// decoded.
			runUntil(5000, () -> showing(a.picture, 40));
		}
		assertTrue(showing(a.picture, 40));
		// Drawn with rounded corners.
		a.picture.measure(View.MeasureSpec.makeMeasureSpec(80, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.EXACTLY));
		// A fixed 80 by 60 layout makes (0,0) a corner pixel and (40,30) the middle pixel. The
		// corner must be fully clear and the middle fully opaque.
		a.picture.layout(0, 0, 80, 60);
		Bitmap drawn = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
		a.picture.draw(new Canvas(drawn));
		assertEquals(0, Color.alpha(drawn.getPixel(0, 0)));
		assertEquals(255, Color.alpha(drawn.getPixel(40, 30)));
		assertEquals(View.VISIBLE, a.picture.getVisibility());
		// The pushed picture must still show after 19 s and be gone at 20 s, with its drawable
		// cleared.
		ShadowSystemClock.advanceBy(19, TimeUnit.SECONDS);
		runUntil(200, () -> false);
		assertEquals(View.VISIBLE, a.picture.getVisibility());
		ShadowSystemClock.advanceBy(1, TimeUnit.SECONDS);
		runUntil(200, () -> a.picture.getVisibility() != View.VISIBLE);
		assertEquals(View.INVISIBLE, a.picture.getVisibility());
		assertNull(a.picture.getDrawable());
	}

	@Test
	public void mp3PlaysOverTheLoopingMutedBackgroundVideo() throws Exception {
		File video = new File(Environment.getExternalStorageDirectory(), "com.elverio/skplayer1.mp4");
		video.getParentFile().mkdirs();
		write(video, new byte[1000]);
		// Tells the media player shadow that the file lasts 10000 ms and prepares with no delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.getAbsolutePath()),
				new ShadowMediaPlayer.MediaInfo(10000, 0));
		// Setting 2 selects the default video, skplayer1.mp4.
		PlayerUtils.setPrefInt(RuntimeEnvironment.getApplication(), "karaoke_background", 2);
		MainActivity a = playMp3();
		SurfaceView surface = a.findViewById(R.id.defaultSurfaceView);
		assertEquals(View.VISIBLE, surface.getVisibility());
		// The host's part: the surface comes up.
		for (SurfaceHolder.Callback c : Shadows.shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
			// Robolectric creates no real surface, so the callbacks are called by hand.
			c.surfaceCreated(surface.getHolder());
		}
		runUntil(200, () -> a.mediaPlayer != null && a.mediaPlayer.isPlaying());
		ShadowMediaPlayer player = Shadows.shadowOf(a.mediaPlayer);
		assertEquals(DataSource.toDataSource(video.getAbsolutePath()), player.getDataSource());
		assertTrue(a.mediaPlayer.isPlaying());
		// Zero on both channels means the video plays muted under the song.
		assertEquals(0f, player.getLeftVolume(), 0f);
		assertEquals(0f, player.getRightVolume(), 0f);
		// With a video behind the song, no slideshow change is scheduled.
		assertFalse(a.handler.hasMessages(MainActivity.MESSAGE_CHANGEBACKGROUND));
		// At its end the video starts over.
		MediaPlayer before = a.mediaPlayer;
		// 11 s goes past the 10 s length set above. The same player, still playing and still
		// muted, shows that the video loops and no new player is made.
		ShadowSystemClock.advanceBy(11, TimeUnit.SECONDS);
		runUntil(200, () -> false);
		assertSame(before, a.mediaPlayer);
		assertTrue(a.mediaPlayer.isPlaying());
		assertEquals(0f, Shadows.shadowOf(a.mediaPlayer).getLeftVolume(), 0f);
	}

	@Test
	public void aMissingChosenVideoLeavesNoBackgroundVideo() throws Exception {
		// Setting 1 selects the user's video in key_video_path, here a file that was never
		// written.
		PlayerUtils.setPrefInt(RuntimeEnvironment.getApplication(), "karaoke_background", 1);
		PlayerUtils.setPrefString(RuntimeEnvironment.getApplication(), "key_video_path",
				new File(Environment.getExternalStorageDirectory(), "nền.mp4").getAbsolutePath());
		MainActivity a = playMp3();
		runUntil(200, () -> false);
		assertEquals(View.GONE, a.findViewById(R.id.defaultSurfaceView).getVisibility());
		assertNull(a.mediaPlayer);
		// Without the video the screen falls back to the slideshow: no surface, no player, and a
		// change message pending.
		assertTrue(a.handler.hasMessages(MainActivity.MESSAGE_CHANGEBACKGROUND));
	}

	@Test
	public void aCustomPhotoFolderWhoseStorageRootIsGoneIsFoundUnderAnotherRoot() throws Exception {
		// The chosen path drops the root's last character and adds X, which keeps the same length:
		// a root /x/ext0 would give /x/extX/ảnh, a folder that does not exist.
		String root = Environment.getExternalStorageDirectory().getAbsolutePath();
		File pics = new File(root, "ảnh");
		pics.mkdirs();
		write(new File(pics, "c.jpg"), jpeg(8, 8));
		// Chosen on a root of the same length that is no longer mounted.
		choosePhotoFolder(new File(root.substring(0, root.length() - 1) + "X/ảnh"));
		PhotoManager.getInstance().loadPhotoPaths();
		// loadPhotoPaths finds the same relative folder under the real root and lists c.jpg there.
		assertArrayEquals(new String[] {pics.getAbsolutePath() + "/c.jpg"}, PhotoManager.getInstance().getPhotoPaths());
		// It also rewrites the stored setting to the folder it found.
		assertEquals(pics.getAbsolutePath(), PlayerUtils.getPrefString(RuntimeEnvironment.getApplication(), "key_photo_path"));
	}
}
