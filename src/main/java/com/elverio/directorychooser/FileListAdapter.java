/*
 * Feeds a list of File objects to a ListView, one row per file, showing its name and a folder or
 * file icon.
 */
package com.elverio.directorychooser;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.elverio.player.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileListAdapter extends BaseAdapter{
	private List<File> files = new ArrayList<File>();
	private final LayoutInflater inflater;

	public FileListAdapter(Context context) {
		inflater = LayoutInflater.from(context);
	}

	public void clear() {
		files.clear();
		notifyDataSetChanged();
	}

	public void setFiles(List<File> files) {
		// Keeps the caller's list itself, so a later clear() empties that same list.
		this.files = files;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return files.size();
	}

	@Override
	public Object getItem(int position) {
		return files.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids change whenever setFiles changes the order.
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		FileViewHolder holder;
		// Rows are inflated once and then recycled; the holder on the tag saves repeating the view
		// lookups.
		if(view == null) {
			view = inflater.inflate(R.layout.file, parent, false);
			holder = new FileViewHolder(view);
			view.setTag(holder);
		}
		else{
			holder = (FileViewHolder)view.getTag();
		}

		File currentFile = (File)getItem(position);
		holder.nameView.setText(currentFile.getName());
		holder.iconView.setImageResource(currentFile.isDirectory() ? R.drawable.ic_folder : R.drawable.ic_file);

		return view;
	}
}
