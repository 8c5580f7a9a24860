/*
 * Dialog button handler that releases the settings fragment's video player, then deletes the fixed
 * video file under external storage.
 */
package com.elverio.player;

import android.content.DialogInterface;
import android.os.Environment;

import java.io.File;

class ClearVideoListener implements DialogInterface.OnClickListener {
	final SettingsActivity.SettingsFragment fragment;

	ClearVideoListener(SettingsActivity.SettingsFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		fragment.videoPlayer.release();
		// The boolean result of delete is ignored, so a missing file passes silently.
		new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/com.elverio/skplayer1.mp4").delete();
	}
}
