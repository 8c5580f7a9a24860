/*
 * Tests the remote-control protocol end to end over real sockets. start builds a three-song
 * catalogue of 180 s videos, starts the main screen and checks that its server is listening. Each
 * test opens clients with connect, writes one-byte commands followed by big-endian ints or bytes,
 * and reads replies with frame. Session threads post their work to the main looper, so until
 * alternates sleeping with idling that looper until a condition holds. surfaceUp creates the video
 * surface so that a queued video starts, and stop closes every socket and destroys the activity.
 */
package com.elverio.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.media.AudioManager;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The remote control: clients on 127.0.0.1:6789 send ClientSession's one-byte commands,
 * MainHandler runs them on the main screen, and broadcasts go back to every client.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostAudioManager.class)
public class RemoteControlTest {
	/** Ids follow the search keys: 0 Chiếc Lá.., 1 Diễm Xưa, 2 Hạ Trắng. Song 0 has .kar and .voc tracks. */
	private static final String[] SONGS = {"Chiếc Lá Cuối Cùng - Tuấn Ngọc.mp4", "Diễm Xưa - Khánh Ly.mp4",
			"Hạ Trắng - Khánh Ly.mp4"};
	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	/**
	 * Every socket opened by connect, so stop can close them all.
	 */
	private final List<Socket> sockets = new ArrayList<>();

	@Before
	public void start() throws Exception {
		File folder = MainScreenSupport.songFolder(SONGS);
		MainScreenSupport.songFolder("Chiếc Lá Cuối Cùng - Tuấn Ngọc.kar", "Chiếc Lá Cuối Cùng - Tuấn Ngọc.voc");
		for (String name : SONGS) {
			// 180 s gives each video room to play through a test unless the looper is idled past
			// that.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(new File(folder, name).getPath()),
					new ShadowMediaPlayer.MediaInfo(180000, 0));
		}
		MainScreenSupport.loadCatalogue(folder);
		SongQueue.getInstance().clear();
		controller = MainScreenSupport.start();
		activity = controller.get();
		// The host's part: port 6789 must be free here (no other JVM's server), or the clients talk to that one.
		assertNotNull("port 6789 in use", ReflectionHelpers.getField(activity, "remoteServer"));
	}

	@After
	public void stop() throws IOException {
		for (Socket s : sockets) {
			s.close();
		}
		// onDestroy stops the server, so the next test binds the port again.
		controller.pause().stop().destroy();
		SongQueue.getInstance().clear();
	}

	private Socket connect() throws IOException {
		// A 10 s read timeout makes a missing reply fail the test instead of blocking it.
		Socket s = new Socket("127.0.0.1", 6789);
		s.setSoTimeout(10000);
		sockets.add(s);
		return s;
	}

	private static DataOutputStream out(Socket s) throws IOException {
		return new DataOutputStream(s.getOutputStream());
	}

	private static DataInputStream in(Socket s) throws IOException {
		return new DataInputStream(s.getInputStream());
	}

	/** Runs the main looper while the session threads post, until the condition holds. */
	private static void until(BooleanSupplier condition) throws InterruptedException {
		// Up to 400 rounds of 25 ms, about 10 s, before the final assertion fails.
		for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
			Thread.sleep(25);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(condition.getAsBoolean());
	}

	/** The next frame the server sends, as "type:value". */
	private static String frame(DataInputStream in) throws IOException {
		// A type byte, then a payload by type: one byte for 8 and 19, a length and UTF-8 text for
		// 14, 24, 25 and 26, otherwise one int.
		int type = in.readUnsignedByte();
		if (type == 8 || type == 19) {
			return type + ":" + in.readUnsignedByte();
		}
		if (type == 14 || type == 24 || type == 25 || type == 26) {
			byte[] b = new byte[in.readInt()];
			in.readFully(b);
			return type + ":" + new String(b, StandardCharsets.UTF_8);
		}
		return type + ":" + in.readInt();
	}

	private static List<String> frames(DataInputStream in, int n) throws IOException {
		List<String> list = new ArrayList<>();
		for (int i = 0; i < n; i++) {
			list.add(frame(in));
		}
		return list;
	}

	/** The text the message view draws. */
	private String message() {
		return ReflectionHelpers.getField(activity.messageView, "text");
	}

	/** The host's part: the video surface comes up, so the queued video starts. */
	private void surfaceUp() {
		SurfaceView surface = activity.findViewById(R.id.defaultSurfaceView);
		for (SurfaceHolder.Callback c : Shadows.shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
			c.surfaceCreated(surface.getHolder());
		}
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void clientGetsDatabaseQueuesMovesSetsPitchAndOthersHearTheBroadcasts() throws Exception {
		Socket other = connect();
		// Command 28 answers with the current volume as a frame of type 28.
		out(other).writeByte(28);
		assertEquals("28:" + MainActivity.currentVolume, frame(in(other)));

		Socket remote = connect();
		DataOutputStream out = out(remote);
		DataInputStream in = in(remote);
		// The reply to command 1 is type 1, the data length, the format, the songs.dat bytes,
		// three ints and then a type 14 frame.
		out.writeByte(1);
		assertEquals(1, in.readUnsignedByte());
		byte[] dat = Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "com.elverio/songs.dat").toPath());
		assertEquals(dat.length, in.readInt());
		assertEquals(ElveRioPlayerApplication.songDataFormat, in.readInt());
		byte[] got = new byte[dat.length];
		in.readFully(got);
		assertArrayEquals(dat, got);
		// One line per song: id, title and artist, separated by tabs.
		assertEquals("0\tChiếc Lá Cuối Cùng\tTuấn Ngọc\n1\tDiễm Xưa\tKhánh Ly\n2\tHạ Trắng\tKhánh Ly\n",
				new String(got, StandardCharsets.UTF_8));
		// After 0 come the vocal track and the scoring flag, 1 for on.
		assertEquals(0, in.readInt());
		assertEquals(MainActivity.vocalTrack, in.readInt());
		assertEquals(MainActivity.scoringEnabled ? 1 : 0, in.readInt());
		assertEquals("14:", frame(in));

		// Choose 0 (it plays) and 1, insert 2 after the playing song, move 1 back up.
		out.writeByte(2);
		out.writeInt(0);
		out.writeByte(2);
		out.writeInt(1);
		out.writeByte(3);
		out.writeInt(2);
		out.writeByte(11);
		out.writeInt(1);
		// joinIds lists the waiting ids without the playing song, so "1 2" with size 3 means song
		// 0 plays and 1 was moved ahead of 2.
		until(() -> "1 2".equals(SongQueue.getInstance().joinIds()) && SongQueue.getInstance().size() == 3);
		assertEquals(0, SongQueue.getInstance().getFirst());
		assertEquals(MainActivity.STATE_PLAYING, activity.playState);

		// Song 0 plays through the native player too, so the tone applies (sent as pitch + 100).
		out.writeByte(21);
		// 103 is pitch + 100, so this sets pitch 3.
		out.writeByte(103);
		until(() -> activity.pitch == 3);
		// Vocal track on (both tracks loaded) and scoring on.
		out.writeByte(8);
		out.writeByte(1);
		out.writeByte(19);
		out.writeByte(1);
		until(() -> MainActivity.vocalTrack == 1 && MainActivity.scoringEnabled);

		AudioManager am = (AudioManager) activity.getSystemService(AudioManager.class);
		out.writeByte(27);
		out.writeByte(28);
		// Each queue change broadcasts the waiting ids as type 14, and vocal and scoring broadcast
		// their new values.
		List<String> expected = List.of("14:", "14:1", "14:2 1", "14:1 2", "8:1", "19:1");
		assertEquals(expected, frames(in, 6));
		assertEquals(List.of("27:" + am.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
				"28:" + am.getStreamVolume(AudioManager.STREAM_MUSIC)), frames(in, 2));
		// The first client gets the same six broadcasts, after its earlier volume reply.
		assertEquals(expected, frames(in(other), 6));
	}

	@Test
	public void queueMovesRemovalAndPlaybackCommands() throws Exception {
		DataOutputStream out = out(connect());
		SongQueue queue = SongQueue.getInstance();
		out.writeByte(2);
		out.writeInt(1);
		until(() -> queue.size() == 1);
		surfaceUp();
		assertTrue(activity.playbackController.isPlaying());
		// An id the catalogue does not have is refused; rows are queue positions less one.
		for (int[] command : new int[][] {{2, 99}, {2, 2}, {2, 0}, {12, 1}, {13, 1}}) {
			out.writeByte(command[0]);
			out.writeInt(command[1]);
		}
		until(() -> "0".equals(queue.joinIds()) && queue.size() == 2);
		assertEquals(1, queue.getFirst());

		out.writeByte(7);
		until(() -> activity.playState == MainActivity.STATE_PAUSE);
		assertFalse(activity.playbackController.isPlaying());
		out.writeByte(4);
		until(() -> activity.playState == MainActivity.STATE_PLAYING);
		assertTrue(activity.playbackController.isPlaying());
		// Advances the looper by 5 s so the position can be checked after repeat.
		MainScreenSupport.idle(5000);
		assertTrue(activity.playbackController.getCurrentPosition() >= 5000);
		out.writeByte(20);
		until(() -> activity.playbackController.getCurrentPosition() < 1000);

		out.writeByte(5);
		until(() -> queue.size() == 1);
		assertEquals(0, queue.getFirst());
		out.writeByte(6);
		// Stop ends the song but leaves it in the queue.
		until(() -> activity.playState == MainActivity.STATE_ENDING);
		assertEquals(1, queue.size());
		// Play after stop moves on; the queue is now empty.
		out.writeByte(4);
		until(queue::isEmpty);
		assertEquals("Xin chọn bài hát", message());
	}

	@Test
	public void vocalVolumeMessageAndPictureCommands() throws Exception {
		Socket remote = connect();
		DataOutputStream out = out(remote);
		DataInputStream in = in(remote);
		out.writeByte(2);
		out.writeInt(1);
		until(() -> SongQueue.getInstance().size() == 1);
		// Queueing song 1 broadcasts an empty waiting list.
		assertEquals("14:", frame(in));
		// A video without companion tracks switches its own audio track; the mode is broadcast.
		out.writeByte(8);
		out.writeByte(1);
		until(() -> MainActivity.vocalTrack == 1);
		assertEquals("8:1", frame(in));
		// Such a video has no tone control: the pitch stays.
		out.writeByte(21);
		// Nothing answers this command; the pitch is checked only after the volume reply shows the
		// session got past it.
		out.writeByte(103);

		// 16 and 17 step the volume through increaseVolume and decreaseVolume; 28 reads it back.
		AudioManager am = (AudioManager) activity.getSystemService(AudioManager.class);
		// Starts at 5 so each step up or down shows as a change of one.
		am.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		out.writeByte(16);
		until(() -> am.getStreamVolume(AudioManager.STREAM_MUSIC) == 6);
		assertEquals(View.VISIBLE, activity.volumeBar.getVisibility());
		out.writeByte(17);
		out.writeByte(17);
		until(() -> am.getStreamVolume(AudioManager.STREAM_MUSIC) == 4);
		out.writeByte(28);
		// The reply shows both decrements applied: 6, then 5, then 4.
		assertEquals("28:4", frame(in));
		assertEquals(0, activity.pitch);

		// 18: an int, the text's length and the text; shown for 10 s.
		byte[] text = "Chúc mừng sinh nhật Lan".getBytes(StandardCharsets.UTF_8);
		out.writeByte(18);
		out.writeInt(5);
		// After the int 5 come the text's byte length and its UTF-8 bytes.
		out.writeInt(text.length);
		out.write(text);
		until(() -> "Chúc mừng sinh nhật Lan".equals(message()));
		// Still shown at 9900 ms and cleared 100 ms later, so it lasts 10000 ms.
		MainScreenSupport.idle(9900);
		assertEquals("Chúc mừng sinh nhật Lan", message());
		MainScreenSupport.idle(100);
		assertEquals("", message());

		// 22: a picture larger than one 64000-byte read lands whole in the temp folder.
		byte[] picture = new byte[150000];
		// A fixed seed keeps the picture bytes the same from run to run.
		new java.util.Random(7).nextBytes(picture);
		out.writeByte(22);
		out.writeInt(picture.length);
		out.write(picture);
		// The temp folder is read only once message 116 is pending on the handler.
		until(() -> activity.handler.hasMessages(116));
		File[] saved = new File(Environment.getExternalStorageDirectory(), "com.elverio/temp").listFiles();
		assertEquals(1, saved.length);
		assertArrayEquals(picture, Files.readAllBytes(saved[0].toPath()));
	}

	@Test
	public void playbackCommandsWaitWhileTheScoreShows() throws Exception {
		Socket remote = connect();
		DataOutputStream out = out(remote);
		DataInputStream in = in(remote);
		// Scoring on, then songs 1 and 2 queued.
		out.writeByte(19);
		out.writeByte(1);
		out.writeByte(2);
		out.writeInt(1);
		out.writeByte(2);
		out.writeInt(2);
		until(() -> SongQueue.getInstance().size() == 2);
		assertEquals(List.of("19:1", "14:", "14:2"), frames(in, 3));
		surfaceUp();
		// The 180 s video ends and the score counts up.
		MainScreenSupport.idle(181000);
		assertTrue(activity.scoreShowing);
		// Play, skip, stop, pause, scoring and repeat are all ignored until the score closes.
		for (int command : new int[] {4, 5, 6, 7, 20}) {
			out.writeByte(command);
		}
		out.writeByte(19);
		out.writeByte(0);
		// The volume reply shows the session has read and posted everything sent before it.
		out.writeByte(28);
		assertEquals("28:" + MainActivity.currentVolume, frame(in));
		// Runs the posted commands, which must all be ignored.
		ShadowLooper.idleMainLooper();
		assertEquals("2", SongQueue.getInstance().joinIds());
		assertTrue(MainActivity.scoringEnabled);
		// No other frame arrived, so the ignored commands sent no broadcast.
		assertEquals(0, in.available());
		// The score closes, then the next song plays.
		MainScreenSupport.idle(20000);
		assertFalse(activity.scoreShowing);
		assertEquals(2, SongQueue.getInstance().getFirst());
		assertEquals(MainActivity.STATE_PLAYING, activity.playState);
	}

	@Test
	public void queriesAnswerAndCloseEndsTheSession() throws Exception {
		Socket remote = connect();
		DataOutputStream out = out(remote);
		for (int command : new int[] {23, 24, 25, 26}) {
			out.writeByte(command);
		}
		// Version from the manifest; the network addresses are the MAC addresses, unknown under the stand-in.
		assertEquals(List.of("23:1", "24:1.0", "25:unknown", "26:unknown"), frames(in(remote), 4));
		out.writeByte(15);
		// -1 means the server closed the connection after command 15.
		assertEquals(-1, in(remote).read());
	}

	@Test
	public void lockedInsertAppendsAndMovesAreRefused() throws Exception {
		// Locks the queue before any client connects.
		activity.findViewById(R.id.btnLock).performClick();
		assertTrue(activity.lockFirstResult);
		Socket remote = connect();
		DataOutputStream out = out(remote);
		for (int[] command : new int[][] {{2, 0}, {2, 1}, {2, 2}, {12, 1}, {13, 0}, {3, 1}}) {
			out.writeByte(command[0]);
			out.writeInt(command[1]);
		}
		// The reply comes after the session has posted all six.
		out.writeByte(28);
		assertEquals("28:" + MainActivity.currentVolume, frame(in(remote)));
		ShadowLooper.idleMainLooper();
		// [0, 1, 2]: the move is refused, row 0 removed, and the insert of 1 goes to the end.
		assertEquals("2 1", SongQueue.getInstance().joinIds());
	}
}
