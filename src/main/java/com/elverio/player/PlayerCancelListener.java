/*
 * Button handler that cancels its dialog rather than dismissing it, so the cancel listener also
 * runs.
 */
package com.elverio.player;

import android.content.DialogInterface;

class PlayerCancelListener implements DialogInterface.OnClickListener {
	final MainActivity activity;

	PlayerCancelListener(MainActivity activity) {
		this.activity = activity;
	}

	public void onClick(DialogInterface dialog , int id) {
		dialog.cancel();
	}
}
