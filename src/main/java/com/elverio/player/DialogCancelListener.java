/*
 * Button handler that cancels the dialog it belongs to, so the dialog's cancel listener also runs.
 */
package com.elverio.player;

import android.content.DialogInterface;

class DialogCancelListener implements DialogInterface.OnClickListener {
	final MainActivity activity;

	DialogCancelListener(MainActivity activity) {
		this.activity = activity;
	}

	public void onClick(DialogInterface dialog , int id) {
		dialog.cancel();
	}
}
