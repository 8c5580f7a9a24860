/*
 * Feeds the activity's paths list to a list view as one text row per entry; the list is read on
 * every call rather than copied, so the rows follow its current contents.
 */
package com.elverio.player;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class KaraokePathAdapter extends BaseAdapter {

	final KaraokePathActivity activity;
	public KaraokePathAdapter(KaraokePathActivity activity) {
		this.activity = activity;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the view shows no rows instead of failing.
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
		// Recycled rows are reused and only their label text is replaced.
		if (convertView == null) {
			convertView = activity.getLayoutInflater().inflate(R.layout.karaoke_path_list_item, null);
		}
		
		final TextView lblPath = convertView.findViewById(R.id.lblPath);
		lblPath.setText(activity.paths.get(position));
		return convertView;
	}
}
