/*
 * Supplies song rows to a ListView by reading SongManager's current filtered list by position.
 * Each row shows a title, a singer, an audio or video icon and a check mark for songs already in
 * the queue. SongListController owns this adapter and calls notifyDataSetChanged after it changes
 * the filter.
 */
package com.elverio.player;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Holds no list of its own. Every row is read from SongManager.getInstance() by position, so
 * notifyDataSetChanged must follow every filter change.
 */
public class SongListAdapter extends BaseAdapter {

    @Override
    public int getCount() {
        return SongManager.getInstance().getCount();

    }

    @Override
    public Object getItem(int position) {
        // Always null, so callers must work from the position or from getItemId rather than from
        // an item object.
        return null;
    }

    @Override
    public long getItemId(int position) {
        // The row id is the SongManager song id, which SongListController.onItemClick receives as
        // its id argument and casts to int.
        return SongManager.getInstance().getId(position);

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row already has its child views, so only a fresh row is inflated, here with
        // no parent view.
        View row = convertView;
        if (row == null) {
            LayoutInflater inflater = LayoutInflater.from(ElveRioPlayerApplication.getAppContext());
            row = inflater.inflate(R.layout.song_list_item, null);
        }
        TextView titleLabel = row.findViewById(R.id.lblName);
        TextView singerLabel = row.findViewById(R.id.lblSinger);
        ImageView iconLabel = row.findViewById(R.id.imgType);
        ImageView checked = row.findViewById(R.id.imgCheck);

        String fileName = SongManager.getInstance().getFileName(position);
        // The suffix check is case-sensitive, so only lowercase ".mid" and ".mp3" get the audio
        // icon; "song.MP3" or any other name gets the video icon.
        if ( fileName.endsWith(".mid") || fileName.endsWith(".mp3")) {
            iconLabel.setImageBitmap(ElveRioPlayerApplication.getAudioIcon());
        } else {
            iconLabel.setImageBitmap(ElveRioPlayerApplication.getVideoIcon());
        }
        
        // INVISIBLE rather than GONE keeps the check mark's space, so titles stay aligned whether
        // or not a song is queued.
        if (SongManager.getInstance().isInQueueById(SongManager.getInstance().getId(position)))
            checked.setVisibility(View.VISIBLE);
        else
            checked.setVisibility(View.INVISIBLE);

        titleLabel.setText(SongManager.getInstance().getTitle(position));
        singerLabel.setText(SongManager.getInstance().getSinger(position));
        return row;
    }

}
