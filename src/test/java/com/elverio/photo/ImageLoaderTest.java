/*
 * Exercises PhotoView.load end to end with real JPEG files decoded in native graphics mode. It
 * checks the shown bitmap, whether that bitmap was recycled, and the view's visibility. Loads
 * finish on fetch threads and reach the view through the main looper, so await alternates idling
 * the looper with short sleeps. ImageLoader is a singleton, so its diskCache carries over between
 * tests unless a test resets it.
 */
package com.elverio.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/** The photo loader: PhotoView.load through ImageLoader, the fetch and decode tasks and DiskCache. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageLoaderTest {

	private static File jpeg(String name, int width, int height) throws IOException {
		// Writes a solid-colour JPEG of the given size into the app's files folder; the tests tell
		// pictures apart by their decoded width.
		File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
		Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		b.eraseColor(0xff3366cc);
		try (FileOutputStream out = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return f;
	}

	private static PhotoView view() {
		return new PhotoView(RuntimeEnvironment.getApplication());
	}

	private static Bitmap shown(PhotoView v) {
		return v.getDrawable() == null ? null : ((BitmapDrawable) v.getDrawable()).getBitmap();
	}

	/** Runs the main looper (where ImageHandler sets bitmaps) until the view shows a bitmap, or for the given time. */
	private static Bitmap await(PhotoView v, Bitmap old, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		// Stops at the first bitmap that is not old. If none comes in time, whatever is shown is
		// returned, so passing the current bitmap as old checks that nothing replaced it.
		while (System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			if (shown(v) != null && shown(v) != old) {
				break;
			}
			Thread.sleep(20);
		}
		return shown(v);
	}

	@Test
	public void loadsAPictureOnceForTheSameLocation() throws Exception {
		String path = jpeg("a.jpg", 80, 40).getPath();
		PhotoView v = view();
		// Starting invisible shows that a finished load makes the view visible.
		v.setVisibility(View.INVISIBLE);
		v.load(path, false, false);
		v.load(path, false, false);
		Bitmap first = await(v, null, 5000);
		assertEquals(80, first.getWidth());
		assertEquals(View.VISIBLE, v.getVisibility());
		// A second load would replace the bitmap and recycle the first.
		assertSame(first, await(v, first, 500));
		assertFalse(first.isRecycled());
	}

	@Test
	public void aNewLocationCancelsTheOldRequest() throws Exception {
		// Both fetch threads wait on named pipes, so the next requests stay queued.
		File[] pipes = {new File(RuntimeEnvironment.getApplication().getFilesDir(), "p1"),
				new File(RuntimeEnvironment.getApplication().getFilesDir(), "p2")};
		for (File p : pipes) {
			// mkfifo must exist on the host. Opening a pipe for reading blocks until a writer
			// opens it, and that holds a fetch thread.
			assertEquals(0, new ProcessBuilder("mkfifo", p.getPath()).start().waitFor());
			view().load(p.getPath(), false, false);
		}
		String a = jpeg("a.jpg", 30, 30).getPath();
		String b = jpeg("b.jpg", 60, 20).getPath();
		PhotoView v = view();
		// The second load on the same view cancels the first while both are still queued behind
		// the blocked threads.
		v.load(a, true, false);
		v.load(b, true, false);
		for (File p : pipes) {
			// Opening and closing each pipe for writing frees the blocked readers, which then see
			// an empty stream.
			new FileOutputStream(p).close();
		}
		assertEquals(60, await(v, null, 5000).getWidth());
		// Gives the cache write for b time to finish after its bitmap is shown.
		Thread.sleep(300);
		DiskCache cache = ImageLoader.getInstance().diskCache;
		assertTrue(cache.contains(ImageLoader.cacheKey(b)));
		// The cancelled request never ran: its bytes were never stored.
		assertFalse(cache.contains(ImageLoader.cacheKey(a)));
	}

	@Test
	public void aCachedLoadIsServedFromDiskCacheTheSecondTime() throws Exception {
		File f = jpeg("c.jpg", 50, 25);
		PhotoView first = view();
		first.load(f.getPath(), true, false);
		assertEquals(50, await(first, null, 5000).getWidth());
		// Rewrites the same file as 10 by 10, so a width of 50 can only come from the disk cache
		// and a width of 10 only from the file.
		jpeg("c.jpg", 10, 10);
		PhotoView second = view();
		second.load(f.getPath(), true, false);
		assertEquals(50, await(second, null, 5000).getWidth());
		PhotoView uncached = view();
		// Passing false skips the cache, so the rewritten file is read.
		uncached.load(f.getPath(), false, false);
		assertEquals(10, await(uncached, null, 5000).getWidth());
	}

	@Test
	public void aFileThatIsNotAPictureLeavesTheViewAsItWas() throws Exception {
		PhotoView v = view();
		v.load(jpeg("d.jpg", 40, 40).getPath(), false, false);
		Bitmap before = await(v, null, 5000);
		File text = new File(RuntimeEnvironment.getApplication().getFilesDir(), "note.jpg");
		try (FileOutputStream out = new FileOutputStream(text)) {
			out.write("không phải ảnh".getBytes("UTF-8"));
		}
		// Text bytes fail to decode and a missing file fails to open; neither replaces the shown
		// bitmap or recycles it.
		v.load(text.getPath(), false, false);
		assertSame(before, await(v, before, 500));
		v.load(new File(text.getParent(), "missing.jpg").getPath(), false, false);
		assertSame(before, await(v, before, 500));
		assertFalse(before.isRecycled());
		assertEquals(View.VISIBLE, v.getVisibility());
	}

	@Test
	public void aViewDetachedAndAttachedAgainLoadsTheSameLocationAgain() throws Exception {
		String path = jpeg("e.jpg", 40, 20).getPath();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ViewGroup root = activity.findViewById(android.R.id.content);
		PhotoView v = view();
		root.addView(v);
		v.load(path, false, false);
		Bitmap first = await(v, null, 5000);
		// Removing the view and adding it again runs its detach and attach. The bitmap shown after
		// the next load of the same path must still be usable.
		root.removeView(v);
		root.addView(v);
		v.load(path, false, false);
		assertFalse(await(v, first, 5000).isRecycled());
	}

	@Test
	public void aCachedLoadShowsThePictureWhenTheCacheCannotOpen() throws Exception {
		// A plain file where the cache folder belongs makes opening the cache fail.
		File blocked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo");
		assertTrue(blocked.createNewFile());
		// The cache is dropped before the load so it is opened again under the blocked folder, and
		// dropped after it so later tests do not inherit this state.
		ImageLoader.getInstance().diskCache = null;
		PhotoView v = view();
		v.load(jpeg("f.jpg", 30, 60).getPath(), true, false);
		assertEquals(30, await(v, null, 5000).getWidth());
		ImageLoader.getInstance().diskCache = null;
	}
}
