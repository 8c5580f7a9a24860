/*
 * Button handler that dismisses the dialog, empties the song queue and stops playback. It then
 * opens the settings screen and finishes this activity, so returning does not reach it.
 */
package com.elverio.player;

import android.content.DialogInterface;
import android.content.Intent;

class SettingsDialogListener implements DialogInterface.OnClickListener {
	final MainActivity activity;

	SettingsDialogListener(MainActivity activity) {
		this.activity = activity;
	}

	public void onClick(DialogInterface dialog, int id) {
		dialog.dismiss();
		SongQueue.getInstance().clear();
		activity.stopPlayback();
		activity.startActivity(new Intent(activity, SettingsActivity.class));
		activity.finish();
	}
}
