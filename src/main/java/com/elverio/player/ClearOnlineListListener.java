package com.elverio.player;

import android.content.DialogInterface;
import android.os.Environment;

import java.io.File;

class ClearOnlineListListener implements DialogInterface.OnClickListener {
	final SettingsActivity.SettingsFragment fragment;

	ClearOnlineListListener(SettingsActivity.SettingsFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == 0) {
			fragment.onFirstListOptionChosen();
		}
		if (which == 1) {
			new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/com.elverio/list_online.txt").delete();
		}
		dialog.dismiss();
	}
}
