/*
 * Negative button of the path delete dialog: it cancels the dialog and leaves the path list
 * untouched.
 */
package com.elverio.player;

import android.content.DialogInterface;

class CancelDeleteListener implements DialogInterface.OnClickListener {
	final DeletePathClickListener parent;

	CancelDeleteListener(DeletePathClickListener parent) {
		this.parent = parent;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
	}

}
