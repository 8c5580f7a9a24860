/*
 * Opens DirectoryChooserActivity at the path of the tapped item, with type 2 and request code 3,
 * then closes the dialog.
 */
package com.elverio.player;

import android.content.DialogInterface;
import android.content.Intent;

import com.elverio.directorychooser.DirectoryChooserActivity;

class ChooseDefaultVideoListener implements DialogInterface.OnClickListener {
	final SettingsActivity.SettingsFragment fragment;
	private final String[] paths;	

	ChooseDefaultVideoListener(SettingsActivity.SettingsFragment fragment, String[] paths) {
		this.fragment = fragment;
		this.paths = paths;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {	     
		// which is the tapped index, so paths must list the dialog's items in the same order.
		Intent intent = new Intent(fragment.getActivity(), DirectoryChooserActivity.class);
		intent.putExtra("path", paths[which]);
		intent.putExtra("type", 2);
		fragment.startActivityForResult(intent, 3);
		dialog.dismiss();
	}
}
