/*
 * Button handler that first dismisses its dialog and then closes the whole app through the
 * activity's exitApp.
 */
package com.elverio.player;

import android.content.DialogInterface;

class ExitDialogListener implements DialogInterface.OnClickListener {
	final MainActivity activity;

	ExitDialogListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialogInterface, int i) {
		dialogInterface.dismiss();
		activity.exitApp();
	}
}
