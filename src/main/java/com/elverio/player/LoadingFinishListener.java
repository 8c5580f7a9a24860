/*
 * Dialog button handler that dismisses the dialog, flags the loading activity as paused, then
 * finishes it, just as LoadingDismissListener does.
 */
package com.elverio.player;

import android.content.DialogInterface;

class LoadingFinishListener implements DialogInterface.OnClickListener {
	
	final LoadingActivity activity;
	
	LoadingFinishListener(LoadingActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		
		dialog.dismiss();

		activity.paused = true;
		
		activity.finish();
	}
	
}
