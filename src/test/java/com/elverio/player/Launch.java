/*
 * Runs LoadingActivity from a launcher intent with storage permissions granted, lets it run about
 * three seconds, then writes a report and a screenshot. The report names the screen, the licence
 * flag and the next started activity. It also lists the visible view tree via describe and the
 * message of any showing alert, all printed to standard error. The decor view is then drawn at
 * 960x540 into a PNG.
 */
package com.elverio.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The README's start command: launches LoadingActivity as Android would (the host's part only:
 * permissions granted), lets it run a few seconds, prints what the screen shows and saves
 * target/launch.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

	@Test
	public void start() throws Exception {
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE);
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		Activity activity = Robolectric.buildActivity(LoadingActivity.class, launch).setup().get();
		// There are 30 rounds, each advancing 100 ms of looper time and sleeping 100 ms of real
		// time. That gives 3000 ms of scheduled work and about 3 s for background threads.
		for (int i = 0; i < 30; i++) {
			ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
			Thread.sleep(100);
		}
		// isFinishing marks a screen that has already asked to close.
		StringBuilder out = new StringBuilder("Screen: " + activity.getClass().getSimpleName()
				+ (activity.isFinishing() ? " (finishing)" : "") + "\n");
		out.append("Licence: ").append(ElveRioPlayerApplication.licensed ? "accepted" : "refused").append('\n');
		// getNextStartedActivity consumes the intent it returns, so only the first started screen
		// is reported.
		Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
		out.append("Next screen: ").append(next == null ? "none" : next.getComponent().getShortClassName()).append('\n');
		View root = activity.getWindow().getDecorView();
		describe(root, "  ", out);
		// getLatestDialog may return null or a dialog that is not an alert; instanceof covers
		// both, and a dismissed dialog is skipped.
		if (ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()) {
			out.append("Dialog: ").append(Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage()).append('\n');
		}
		System.err.print(out);
		// Measuring and laying out at exactly 960x540 gives the decor view a fixed size before
		// drawing, whatever size it had.
		root.measure(View.MeasureSpec.makeMeasureSpec(960, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(540, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 960, 540);
		Bitmap shot = Bitmap.createBitmap(960, 540, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		// The relative path resolves against the working directory, so the target folder must
		// already exist or the stream throws.
		try (FileOutputStream o = new FileOutputStream("target/launch.png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, o);
		}
		System.err.println("Screenshot: target/launch.png");
	}

	/**
	 * Appends one line per visible view, indented two more spaces at each depth, with a TextView's
	 * text in quotes. An invisible or gone view is skipped together with all its children, so
	 * hidden panels leave no lines.
	 */
	private static void describe(View view, String indent, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		out.append(indent).append(view.getClass().getSimpleName());
		if (view instanceof TextView) {
			out.append(" \"").append(((TextView) view).getText()).append('"');
		}
		out.append('\n');
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				describe(((ViewGroup) view).getChildAt(i), indent + "  ", out);
			}
		}
	}
}
