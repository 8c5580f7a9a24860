/*
 * Opens DirectoryChooserActivity at the path of the tapped item, with the request code given at
 * construction and no type extra, then closes the dialog.
 */
package com.elverio.player;

import android.content.DialogInterface;
import android.content.Intent;

import com.elverio.directorychooser.DirectoryChooserActivity;

class ChooseFolderListener implements DialogInterface.OnClickListener {
	final SettingsActivity.SettingsFragment fragment;

	private final String[] paths;	

	private final int requestCode;

	ChooseFolderListener(SettingsActivity.SettingsFragment fragment, String[] paths, int requestCode) {
		this.fragment = fragment;
		this.paths = paths;
		this.requestCode = requestCode;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {		
		Intent intent = new Intent(fragment.getActivity(), DirectoryChooserActivity.class);
		intent.putExtra("path", paths[which]);				
		// The fragment starts the activity, so the chosen folder comes back to the fragment under
		// this code.
		fragment.startActivityForResult(intent, requestCode);
		dialog.dismiss();
	}
}
