/*
 * Positive button of the path delete dialog. It removes the path at the stored position from the
 * activity's list, saves the list, and refreshes the list view.
 */
package com.elverio.player;

import android.content.DialogInterface;

class ConfirmDeleteListener implements DialogInterface.OnClickListener {

	final DeletePathClickListener parent;

	private final int position;

	ConfirmDeleteListener(DeletePathClickListener parent, int position) {
		this.parent = parent;
		this.position = position;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		// The position was captured when the row was bound, so it must still match the list when
		// the button is pressed.
		parent.adapter.activity.paths.remove(position);
		parent.adapter.activity.savePaths();
		parent.adapter.activity.adapter.notifyDataSetChanged();
	}
}
