/*
 * Delete-button handler for one row. It opens a confirm dialog whose message is the path at that
 * row's position. OK hands the same position to ConfirmDeleteListener, and Cancel goes to
 * CancelDeleteListener.
 */
package com.elverio.player;

import android.app.AlertDialog;
import android.view.View;

class DeletePathClickListener implements View.OnClickListener {
	final PathListAdapter adapter;
	private final int position;

	DeletePathClickListener(PathListAdapter adapter, int position) {
		this.adapter = adapter;
		this.position = position;
	}

	@Override
	public void onClick(View v) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(adapter.activity);
		alertDialog.setTitle(R.string.delete_path);
		alertDialog.setMessage(adapter.activity.paths.get(position))
				.setPositiveButton(R.string.ok, new ConfirmDeleteListener(this, position));
		alertDialog.setNegativeButton(R.string.cancel, new CancelDeleteListener(this));
		AlertDialog alert = alertDialog.create();
		alert.show();
	}
}
