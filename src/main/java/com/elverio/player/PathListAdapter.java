/*
 * Adapts the activity's paths list to list rows, each showing the path text and a delete button
 * bound to that row's position.
 */
package com.elverio.player;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

public class PathListAdapter extends BaseAdapter {

	final SmbPathActivity activity;

	public PathListAdapter(SmbPathActivity activity) {
		this.activity = activity;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the view shows no rows.
		return activity.paths == null ? 0 : activity.paths.size();
	}

	@Override
	public Object getItem(int position) {
		return activity.paths.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null) {
			// Recycled rows are used as given and only new rows are inflated; text and listener
			// are rebound below in both cases.
			row = activity.getLayoutInflater().inflate(R.layout.repository_list_item, null);
		}
		TextView lblPath = row.findViewById(R.id.lblPath);
		lblPath.setText(activity.paths.get(position));
		Button btnDelete = row.findViewById(R.id.btnDelete);
		// A fresh listener on every bind keeps the button tied to the row's current position, even
		// for a recycled view.
		btnDelete.setOnClickListener(new DeletePathClickListener(this, position));
		return row;
	}
}
