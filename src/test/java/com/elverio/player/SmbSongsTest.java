/*
 * Integration tests of SMB songs against one smbd started for the whole class. startSamba fills
 * the share with songs, lyric files and companion tracks in a root, a first-level folder, a nested
 * folder and a dotted folder. Each test writes smb.txt, loads the catalogue and then drives
 * MainActivity by key presses: choose types search keys and picks the first hit, and settle runs a
 * bounded number of main-looper tasks. The app's AsyncTasks wait in a PausedExecutorService until
 * runAll. stopScreen tears down the activity and empties the SongQueue singleton so no test sees
 * another's queue.
 */
package com.elverio.player;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_16;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

import jcifs.smb.SmbFile;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/**
 * Songs on an SMB share, served by a real smbd on 127.0.0.1: the roots in smb.txt
 * indexed into the catalogue, a MIDI song copied with its lyrics into temp and played, a video's
 * companions copied and the video streamed to the player over local HTTP.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostAudioManager.class, HostToast.class})
public class SmbSongsTest {
	// Shared by several tests, which look for these names in temp and on the share.
	private static final String VIDEO = "Chiếc Lá Cuối Cùng - Tuấn Ngọc.mp4";
	private static final String MIDI = "Hạ Trắng - Khánh Ly.mid";
	private static SambaServer samba;
	// Kept to compare with what temp copies and the HTTP stream return.
	private static byte[] video;
	private ActivityController<MainActivity> controller;

	@BeforeClass
	public static void startSamba() throws Exception {
		// A dropped connection fails the read waiting on it in 3 s instead of 30.
		System.setProperty("jcifs.smb.client.responseTimeout", "3000");
		samba = new SambaServer();
		video = new byte[300000];
		for (int i = 0; i < video.length; i++) {
			// The fill varies with position, so a range served from a wrong offset fails
			// assertArrayEquals.
			video[i] = (byte) (i * 31 + i / 997);
		}
		put(VIDEO, video);
		// The video's .kar and .voc companions; their sizes of 5000 and 6000 bytes are checked
		// after copying.
		put("Chiếc Lá Cuối Cùng - Tuấn Ngọc.kar", new byte[5000]);
		put("Chiếc Lá Cuối Cùng - Tuấn Ngọc.voc", new byte[6000]);
		// The MIDI content is the first 3000 video bytes, so its temp copy can be compared byte
		// for byte.
		put(MIDI, Arrays.copyOf(video, 3000));
		// getBytes(UTF_16) writes a byte order mark, so the copy is decoded with UTF_16 again when
		// checked.
		put("Hạ Trắng - Khánh Ly.txt", "[0]Gọi [400]nắng [800]trên [1200]vai\n[1600]em [2000]gầy".getBytes(UTF_16));
		// Biển Nhớ has both an .lrc and an .xml, to show that only the .lrc is taken.
		put("Biển Nhớ - Trịnh Công Sơn.mp3", new byte[4000]);
		put("Biển Nhớ - Trịnh Công Sơn.lrc", "[00:01.00]Ngày mai em đi".getBytes(UTF_16));
		put("Biển Nhớ - Trịnh Công Sơn.xml", "<data/>".getBytes(UTF_8));
		// Two " - " separators: the indexed title is still the part before the first one, Đêm
		// Đông.
		put("Đêm Đông - Tuấn Ngọc - Ý Lan.mkv", new byte[10]);
		// Not a song, so it must not appear in the index.
		put("ghi chú.txt", new byte[10]);
		put("Tình Ca/Diễm Xưa - Khánh Ly.mp3", new byte[4000]);
		put("Tình Ca/Diễm Xưa - Khánh Ly.xml", "<data>\n<param>\n<i va=\"00:01:000\"> Mưa</i>\n</param>\n</data>".getBytes(UTF_8));
		// Two levels below the share, so it is found only from the second root Tình Ca.
		put("Tình Ca/Cũ/Ướt Mi - Khánh Ly.mid", new byte[10]);
		// Reached only through the proxy test; the 300000-byte MIDI and .kar make sure its
		// 100000-byte cut lands midway through a copy.
		put("Tuyển Tập 1.0/Mưa Hồng - Khánh Ly.mid", video);
		put("Tuyển Tập 1.0/Đêm Đông - Tuấn Ngọc.mp4", new byte[10]);
		put("Tuyển Tập 1.0/Đêm Đông - Tuấn Ngọc.kar", video);
	}

	@AfterClass
	public static void stopSamba() throws Exception {
		samba.stop();
	}

	@After
	public void stopScreen() {
		if (controller != null) {
			// The controller is set only by tests that call start().
			controller.pause().stop().destroy();
		}
		SongQueue.getInstance().clear();
	}

	@Test
	public void rootsAndTheirFirstLevelFoldersAreIndexedByTitleKey() throws Exception {
		loadCatalogue();
		String root2 = samba.url() + "Tình Ca/";
		// The first root and its folder Tình Ca, not Tình Ca/Cũ nor the dotted Tuyển Tập 1.0, by title key.
		String[] expected = {
				"Biển Nhớ\t" + samba.url() + "Biển Nhớ - Trịnh Công Sơn.mp3",
				"Chiếc Lá Cuối Cùng\t" + samba.url() + VIDEO,
				"Đêm Đông\t" + samba.url() + "Đêm Đông - Tuấn Ngọc - Ý Lan.mkv",
				"Diễm Xưa\t" + root2 + "Diễm Xưa - Khánh Ly.mp3",
				"Hạ Trắng\t" + samba.url() + MIDI,
				// Then the second root, Tình Ca, with its folder Cũ.
				"Diễm Xưa\t" + root2 + "Diễm Xưa - Khánh Ly.mp3",
				"Ướt Mi\t" + root2 + "Cũ/Ướt Mi - Khánh Ly.mid"};
		// songs.idx in the app folder holds the SMB catalogue. Field 9 is the full URL and field 8
		// its trailing part. The order Đêm Đông before Diễm Xưa follows the keys, demdong before
		// diemxua.
		String[] lines = read(new File(appDir(), "songs.idx")).split("\n");
		assertEquals(expected.length, lines.length);
		for (int i = 0; i < lines.length; i++) {
			String[] f = lines[i].split("\t");
			assertEquals(expected[i], f[0] + "\t" + f[9]);
			// The extra slashes of the first smb.txt line must not show up in the stored URL.
			assertTrue(f[9].endsWith("/" + f[8]));
		}
		SongManager songs = SongManager.getInstance();
		// All seven lines count, including Diễm Xưa, which is listed under both roots.
		assertEquals(7, songs.getCount());
		// The key drops accents and spaces, so Hạ Trắng is found by hatrang.
		songs.filter("hatrang");
		assertEquals(1, songs.getCount());
		assertEquals(samba.url() + MIDI, songs.getKaraokeFileById(songs.getId(0)));
	}

	@Test
	public void midiFromShareIsCopiedToTempAndPlaysWithItsLyrics() throws Exception {
		PausedExecutorService tasks = loadCatalogue();
		String temp = appDir() + "/temp/";
		// A 60 s duration registered at the temp path lets ShadowMediaPlayer prepare the copy that
		// is actually played.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(temp + MIDI), new ShadowMediaPlayer.MediaInfo(60000, 0));
		MainActivity activity = start();
		choose(activity, "hatrang");
		// Lets the held copy task run; settle then passes its result to the player.
		tasks.runAll();
		settle();

		assertArrayEquals(Arrays.copyOf(video, 3000), Files.readAllBytes(new File(temp + MIDI).toPath()));
		// The first six characters after decoding prove the lyric file was copied intact.
		assertEquals("[0]Gọi", new String(Files.readAllBytes(new File(temp + "Hạ Trắng - Khánh Ly.txt").toPath()), UTF_16).substring(0, 6));
		assertEquals(temp + MIDI, activity.playbackController.path);
		assertTrue(activity.playbackController.isPlaying());
		assertNotNull(activity.lyricAdapter);
	}

	@Test
	public void loadNoLongerFirstIsDroppedAndMp3TakesLrcElseXml() throws Exception {
		PausedExecutorService tasks = loadCatalogue();
		MainActivity activity = start();
		String temp = appDir() + "/temp/";
		// Hạ Trắng is skipped before its copy is done; Diễm Xưa, next in the queue, plays.
		choose(activity, "hatrang");
		choose(activity, "diemxua");
		// The skip comes while Hạ Trắng's copy is still held in the executor, so its result
		// arrives only after it has stopped being first.
		press(activity, KeyEvent.KEYCODE_MEDIA_NEXT);
		tasks.runAll();
		settle();
		// The late result of Hạ Trắng must not reach playbackController.
		assertNull(activity.playbackController.path);
		assertEquals(1, activity.skplayerGetTrackCount());
		// Diễm Xưa has no .lrc: its .xml is copied and read.
		assertTrue(new File(temp + "Diễm Xưa - Khánh Ly.xml").isFile());
		assertNotNull(activity.lyricAdapter);

		// Biển Nhớ has both: only the .lrc is copied.
		SongRecord record = new LyricLoadTask(activity).loadSongFiles(0);
		assertEquals(temp + "Biển Nhớ - Trịnh Công Sơn.mp3", record.fullPath);
		assertTrue(new File(temp + "Biển Nhớ - Trịnh Công Sơn.lrc").isFile());
		assertFalse(new File(temp + "Biển Nhớ - Trịnh Công Sơn.xml").exists());
	}

	@Test
	public void videoFromShareStreamsOverHttpWithItsCompanionTracks() throws Exception {
		PausedExecutorService tasks = loadCatalogue();
		MainActivity activity = start();
		choose(activity, "chiecla");
		tasks.runAll();
		settle();

		// Sizes equal to those written in startSamba show both companions were copied whole.
		String temp = appDir() + "/temp/Chiếc Lá Cuối Cùng - Tuấn Ngọc";
		assertEquals(5000, new File(temp + ".kar").length());
		assertEquals(6000, new File(temp + ".voc").length());
		assertEquals(2, activity.skplayerGetTrackCount());
		// The video is not copied: the player gets a local HTTP URL that streamServer maps to the
		// SMB address.
		String url = activity.streamServer.getUrl(samba.url() + VIDEO);
		assertEquals(url, activity.playbackController.path);

		HttpURLConnection whole = (HttpURLConnection) new URL(url).openConnection();
		assertEquals(200, whole.getResponseCode());
		assertEquals("video/x-matroska", whole.getContentType());
		assertEquals(video.length, whole.getContentLengthLong());
		assertArrayEquals(video, readAll(whole.getInputStream()));
		HttpURLConnection part = (HttpURLConnection) new URL(url).openConnection();
		// HTTP ranges are inclusive: 123456 to 200000 is 76545 bytes, hence copyOfRange up to
		// 200001.
		part.setRequestProperty("Range", "bytes=123456-200000");
		assertEquals(206, part.getResponseCode());
		assertEquals("bytes 123456-200000/300000", part.getHeaderField("Content-Range"));
		assertArrayEquals(Arrays.copyOfRange(video, 123456, 200001), readAll(part.getInputStream()));
	}

	@Test
	public void copyCutOffMidwayLeavesNoTempFile() throws Exception {
		File smb = new File(Environment.getExternalStorageDirectory(), "com.elverio/smb.txt");
		smb.getParentFile().mkdirs();
		// The only root goes through droppingProxy into the dotted folder.
		Files.write(smb.toPath(), ("smb://127.0.0.1:" + droppingProxy() + "/share/Tuyển Tập 1.0/").getBytes(UTF_8));
		MainScreenSupport.loadCatalogue(null);
		String temp = appDir() + "/temp/";
		// The network drops while Mưa Hồng, then Đêm Đông's .kar, is copied: no half copy stays to be taken as whole.
		assertEquals(temp + "Mưa Hồng - Khánh Ly.mid", new LyricLoadTask(null).loadSongFiles(1).fullPath);
		assertFalse(new File(temp + "Mưa Hồng - Khánh Ly.mid").exists());
		MainActivity activity = start();
		// Index 0 is Đêm Đông: its .mp4 is only 10 bytes, but the 300000-byte .kar runs into the
		// cut.
		new PlaySongTask(activity).copyToTemp(0);
		assertEquals(temp + "Đêm Đông - Tuấn Ngọc.kar", activity.karaokeFile);
		assertFalse(new File(activity.karaokeFile).exists());
	}

	/** A port forwarding to smbd that drops each connection after 100000 bytes from smbd. */
	private static int droppingProxy() throws Exception {
		ServerSocket proxy = new ServerSocket(0);
		daemon(() -> {
			while (true) {
				// Each client connection gets its own connection to smbd.
				Socket client = proxy.accept(), server = new Socket("127.0.0.1", samba.port);
				// The client-to-smbd direction is not limited; only smbd's replies are capped.
				daemon(() -> client.getInputStream().transferTo(server.getOutputStream()));
				daemon(() -> {
					byte[] buffer = new byte[8192];
					// sent counts every byte read from smbd, and the read that pushes it past
					// 100000 is not forwarded. If every read fills the buffer, 12 chunks (98304
					// bytes) pass and the 13th is dropped.
					for (int n, sent = 0; (n = server.getInputStream().read(buffer)) > 0 && (sent += n) <= 100000; ) {
						client.getOutputStream().write(buffer, 0, n);
					}
					// Closing both sockets also ends the other direction's transferTo with an
					// exception, which daemon swallows.
					client.close();
					server.close();
				});
			}
		});
		return proxy.getLocalPort();
	}

	private interface Job {
		void run() throws Exception;
	}

	// Daemon threads never keep the JVM alive while blocked in accept or read. Every exception a
	// job throws, including those from closed sockets, is dropped.
	private static void daemon(Job job) {
		Thread thread = new Thread(() -> {
			try {
				job.run();
			} catch (Exception e) {
			}
		});
		thread.setDaemon(true);
		thread.start();
	}

	@Test
	public void streamServerAnswersRangesErrorsAndStopsWhenClosed() throws Exception {
		// Built directly on an SmbFile so raw requests can be sent to its serverSocket port.
		StreamServer server = new StreamServer(new SmbFile(samba.url() + VIDEO), "video/mp4");
		int port = server.serverSocket.getLocalPort();
		// ISO-8859-1 maps each byte to one char, so the body can be compared as text.
		String tail = new String(video, 299900, 100, ISO_8859_1);
		// A suffix range of -100 means the last 100 bytes: 299900 to 299999 of 300000.
		String last = ask(port, "GET /x HTTP/1.1\r\nRange: bytes=-100\r\n\r\n");
		assertTrue(last.startsWith("HTTP/1.0 206 Partial Content \r\n"));
		assertTrue(last.contains("\r\nContent-Range: bytes 299900-299999/300000\r\n"));
		assertTrue(last.endsWith("\r\n\r\n" + tail));
		assertTrue(ask(port, "GET /x HTTP/1.1\r\nRange: bytes=299900-\r\n\r\n").endsWith("\r\n\r\n" + tail));
		// An end past the file is clamped: 299990 to 299999 is 10 bytes.
		assertTrue(ask(port, "GET /x HTTP/1.1\r\nRange: bytes=299990-300500\r\n\r\n").contains("Content-Length: 10\r\n"));
		assertEquals("HTTP/1.0 400 Bad Request \r\nContent-Type: text/plain\r\n\r\nBAD REQUEST: Syntax error.",
				ask(port, "GET\r\n\r\n"));
		assertTrue(ask(port, "GET /x HTTP/1.1\r\nRange: bytes=a-b\r\n\r\n").startsWith("HTTP/1.0 400 Bad Request"));
		// A start beyond the 300000-byte length is answered with 416.
		assertTrue(ask(port, "GET /x HTTP/1.1\r\nRange: bytes=400000-\r\n\r\n").startsWith("HTTP/1.0 416 "));
		server.close();
		// After close, connecting must be refused; reaching the throw means the port still
		// accepted.
		try (Socket s = new Socket("127.0.0.1", port)) {
			throw new AssertionError("still accepting");
		} catch (ConnectException expected) {
		}
	}

	/**
	 * Writes smb.txt (a root with extra slashes, a blank line, a root missing on the share, one on a
	 * port where no server listens, a line that is no SMB address, a second root) and loads the catalogue.
	 */
	private static PausedExecutorService loadCatalogue() throws Exception {
		SongQueue.getInstance().clear();
		File smb = new File(Environment.getExternalStorageDirectory(), "com.elverio/smb.txt");
		smb.getParentFile().mkdirs();
		// Root order sets the index order: the first root's songs are listed before those of Tình
		// Ca.
		Files.write(smb.toPath(), (samba.url() + "/\n\n" + samba.url() + "Không Có/\nsmb://127.0.0.1:1/share/\nnhac/\n " + samba.url() + "Tình Ca\n").getBytes(UTF_8));
		MainScreenSupport.loadCatalogue(null);
		// From here the app's own background tasks wait for runAll().
		PausedExecutorService tasks = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(tasks);
		return tasks;
	}

	private MainActivity start() {
		controller = MainScreenSupport.start();
		return controller.get();
	}

	/** Runs a bounded number of main looper tasks: the lyric update of a playing song resends itself at once. */
	private static void settle() {
		ShadowLooper looper = Shadows.shadowOf(Looper.getMainLooper());
		// Bounded at 200 tasks: the main looper would never go idle while a playing song's lyric
		// update keeps reposting itself.
		for (int i = 0; i < 200 && !looper.isIdle(); i++) {
			looper.runOneTask();
		}
	}

	/** Searches by keys, chooses the first song found and closes the list. */
	private static void choose(MainActivity activity, String keys) {
		for (char c : keys.toCharArray()) {
			// KEYCODE_A through KEYCODE_Z are consecutive, so a lowercase letter maps by offset,
			// e.g. 'h' gives KEYCODE_A + 7.
			press(activity, KeyEvent.KEYCODE_A + c - 'a');
		}
		press(activity, KeyEvent.KEYCODE_ENTER);
		press(activity, KeyEvent.KEYCODE_BACK);
	}

	private static void press(MainActivity activity, int keyCode) {
		// Both down and up are sent, then settle runs whatever the key posted.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		settle();
	}

	private static String ask(int port, String request) throws Exception {
		try (Socket s = new Socket("127.0.0.1", port)) {
			OutputStream out = s.getOutputStream();
			// ISO-8859-1 both ways keeps one char per raw byte in the request and the response.
			out.write(request.getBytes(ISO_8859_1));
			out.flush();
			return new String(readAll(s.getInputStream()), ISO_8859_1);
		}
	}

	private static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Reads to end of stream, so ask returns only once the server closes the connection after
		// its response.
		in.transferTo(out);
		in.close();
		return out.toByteArray();
	}

	private static void put(String name, byte[] data) throws Exception {
		File f = new File(samba.share, name);
		// Creates subfolders such as Tình Ca/Cũ as needed.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), data);
	}

	private static String appDir() {
		return Environment.getExternalStorageDirectory().getAbsolutePath() + "/com.elverio";
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), UTF_8);
	}
}
