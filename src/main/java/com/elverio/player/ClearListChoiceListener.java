/*
 * Handles a two-item clear menu: item 0 has the fragment clear its karaoke folder list, item 1
 * deletes list_online.txt under com.elverio on external storage; the dialog closes either way.
 */
package com.elverio.player;

import android.content.DialogInterface;
import android.os.Environment;

import java.io.File;

class ClearListChoiceListener implements DialogInterface.OnClickListener {
	final SettingsActivity.SettingsFragment fragment;

	ClearListChoiceListener(SettingsActivity.SettingsFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == 0) {
			fragment.clearKaraokeFolderList();
		}
		if (which == 1) {
			// The result of delete is ignored, so a missing file changes nothing.
			new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/com.elverio/list_online.txt").delete();
		}
		dialog.dismiss();
	}
}
