/*
 * Button handler that dismisses its dialog and then exits the app through the activity, the same
 * steps as ExitDialogListener.
 */
package com.elverio.player;

import android.content.DialogInterface;

class RetryDialogListener implements DialogInterface.OnClickListener {
	final MainActivity activity ;
	RetryDialogListener(MainActivity activity) {
		this.activity = activity ;
	}
	public void onClick(DialogInterface dialog , int id) {
		dialog.dismiss();
		activity.exitApp();
	}
}
