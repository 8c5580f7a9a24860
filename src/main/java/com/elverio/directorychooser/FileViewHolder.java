/*
 * Holds a file row's name and icon views, looked up once when the row is inflated.
 */
package com.elverio.directorychooser;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elverio.player.R;

class FileViewHolder{
	TextView nameView;

	ImageView iconView;

	FileViewHolder(View v) {
		nameView = v.findViewById(R.id.file_name);
		iconView = v.findViewById(R.id.file_icon);
	}
}
