/*
 * Robolectric test of the screen that edits SMB roots. Typed paths are added with the add button
 * and listed with a delete button on each row. They are kept in com.elverio/smb.txt on external
 * storage, so they survive the activity being recreated. add and rows drive and read the screen
 * only through its view ids.
 */
package com.elverio.player;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SmbPathActivityTest {

	/**
	 * Types into txtPath and clicks btnAdd; the test expects the field to be emptied afterwards.
	 */
	private static void add(SmbPathActivity activity, String path) {
		((EditText) activity.findViewById(R.id.txtPath)).setText(path);
		activity.findViewById(R.id.btnAdd).performClick();
	}

	/**
	 * Builds a fresh view for each adapter position, so the result reflects the adapter's data
	 * rather than what the ListView has laid out.
	 */
	private static List<String> rows(SmbPathActivity activity) {
		ListView list = (ListView) activity.findViewById(R.id.lvPath);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			rows.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.lblPath)).getText().toString());
		}
		return rows;
	}

	@Test
	public void addsListsAndDeletesRootsKeptInSmbTxt() throws Exception {
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE);
		File data = new File(Environment.getExternalStorageDirectory(), "com.elverio");
		data.mkdirs();
		ActivityController<SmbPathActivity> controller = Robolectric.buildActivity(SmbPathActivity.class).setup();
		SmbPathActivity activity = controller.get();
		add(activity, "smb://127.0.0.1/karaoke/");
		// Whitespace-only input adds no row; only the two real roots end up listed.
		add(activity, " \t");
		add(activity, "smb://127.0.0.1/nhac/");
		assertEquals("", ((EditText) activity.findViewById(R.id.txtPath)).getText().toString());
		assertEquals(List.of("smb://127.0.0.1/karaoke/", "smb://127.0.0.1/nhac/"), rows(activity));

		// recreate rebuilds the activity, so the rows must be read back from smb.txt.
		activity = controller.recreate().get();
		assertEquals(List.of("smb://127.0.0.1/karaoke/", "smb://127.0.0.1/nhac/"), rows(activity));

		// Delete asks first: cancel keeps the root, OK removes it.
		ListView list = (ListView) activity.findViewById(R.id.lvPath);
		// Delete button of row 0, the karaoke root.
		list.getAdapter().getView(0, null, list).findViewById(R.id.btnDelete).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The confirmation message is the root's own path.
		assertEquals("smb://127.0.0.1/karaoke/", Shadows.shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(2, rows(activity).size());
		list.getAdapter().getView(0, null, list).findViewById(R.id.btnDelete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// After OK, the remaining root moves up to row 0.
		assertEquals(List.of("smb://127.0.0.1/nhac/"), rows(activity));

		activity = controller.recreate().get();
		assertEquals(List.of("smb://127.0.0.1/nhac/"), rows(activity));
		// smb.txt holds one root per line with no extra lines.
		assertEquals(List.of("smb://127.0.0.1/nhac/"), Files.readAllLines(new File(data, "smb.txt").toPath()));
	}
}
