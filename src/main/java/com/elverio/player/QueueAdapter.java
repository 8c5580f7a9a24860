package com.elverio.player;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * A list adapter shows every queued song except the first. List position p maps to SongQueue index
 * p + 1. Each row gets the song's title, its singer, and an audio or video icon.
 */
public class QueueAdapter extends BaseAdapter
{
	@Override
	public int getCount() 
	{
		// The head of the queue is left out. A size of 3 gives 2 rows. A size of 1 or 0 gives 0,
		// because a negative count is clamped.
		int count = SongQueue.getInstance().size() - 1;
		
		if(count <= 0) return 0;
		
		return count;
	}

	@Override
	public Object getItem(int pos) 
	{
		// No item object is exposed. Callers get the song id through getItemId instead.
		return null;
	}

	@Override
	public long getItemId(int pos) 
	{
		return SongQueue.getInstance().getIdAt(pos + 1);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		if(convertView == null)
		{
			// Rows are inflated without a parent. A recycled convertView is reused and only
			// refilled.
			convertView = LayoutInflater.from(ElveRioPlayerApplication.getAppContext())
					.inflate(R.layout.queue_list_item, null);
		}
		
		TextView lblName = convertView
				.findViewById(R.id.lblName);
		TextView lblSinger = convertView
				.findViewById(R.id.lblSinger);
		ImageView imgType = convertView
				.findViewById(R.id.imgType);
		
		int songId = SongQueue.getInstance().getIdAt(position + 1);
		String path = SongManager.getInstance().getFileNameById(songId);
		
		// The icon is picked from the local file name's extension: ".mid" and ".mp3" get the audio
		// icon, anything else gets the video icon.
		if(path.endsWith(".mid") || path.endsWith(".mp3"))
		{
			imgType.setImageBitmap(ElveRioPlayerApplication.getAudioIcon());
		}
		else
		{
			imgType.setImageBitmap(ElveRioPlayerApplication.getVideoIcon());
		}
		
		lblName.setText(SongManager.getInstance().getTitleById(songId));
		lblSinger.setText(SongManager.getInstance().getSingerById(songId));
		
		return convertView;
	}
}
