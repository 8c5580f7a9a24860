package com.elverio.player;

import android.os.AsyncTask;
import android.os.Environment;
import android.view.View;

import jcifs.smb.SmbFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies the song file and its lyric file into the temp folder in the background. On the UI thread
 * it then shows the song, unless it is no longer first in the queue.
 */
public class LyricLoadTask extends AsyncTask<Integer, Integer, SongRecord>
{
	final MainActivity activity;

	public LyricLoadTask(MainActivity activity)
	{
		this.activity = activity;
	}

    protected SongRecord loadSongFiles(Integer... songIds)
    {
    	SongRecord record = new SongRecord();
    	int songId = songIds[0];

    	String lyricFileName = null;
    	String fileName = SongManager.getInstance().getFileNameById(songId);
    	String karaokePath = SongManager.getInstance().getKaraokeFileById(songId);
    	SmbFile lyricFile = null;
    	File partial = null;

        try
	    {
	        String localPath = Environment.getExternalStorageDirectory().getAbsolutePath() +
	        		"/com.elverio/temp/" + fileName;

	        record.index = SongManager.getInstance().getQueueIdById(songId);
	        // fullPath holds the local temp path and fileName the bare file name.
	        // onSongLoaded reads only fullPath.
	        record.fullPath = localPath;
	        record.fileName = fileName;

	        File f = new File(localPath);
	        if (!f.exists())
	        {
	        	SmbFile file = new SmbFile(karaokePath);
	            if(file.exists())
	            {
	                InputStream inputStream = file.getInputStream();
	                partial = f;
                	OutputStream outputStream = new FileOutputStream(localPath);

	                int length;
	                byte[] buffer = new byte[64000];
	                while ((length = inputStream.read(buffer)) > 0){
	                    outputStream.write(buffer, 0, length);
	                }
	                outputStream.flush();
	                outputStream.close();
	                partial = null;
	                inputStream.close();
	            }
	        }

	        // A .mid song pairs with a .txt lyric file. A .mp3 song tries .lrc first and falls
	        // back to .xml when exists() returns false.
	        if(karaokePath.endsWith(".mid")){
	        	String altPathName = karaokePath.replace(".mid", ".txt");
	        	lyricFile = new SmbFile(altPathName);
	        	lyricFileName = fileName.replace(".mid", ".txt");
	        }
	        if(karaokePath.endsWith(".mp3"))
	        {
	        	String altPathName = karaokePath.replace(".mp3", ".lrc");
	        	lyricFile = new SmbFile(altPathName);
	        	lyricFileName = fileName.replace(".mp3", ".lrc");

	        	if(!lyricFile.exists())
	        	{
	        		altPathName = karaokePath.replace(".mp3", ".xml");
		        	lyricFile = new SmbFile(altPathName);
		        	lyricFileName = fileName.replace(".mp3", ".xml");
	        	}
	        }

	        // lyricFileName is null for other extensions, so this path ends in "null". The null check
	        // below skips the copy in that case.
	        f = new File(Environment.getExternalStorageDirectory().getAbsolutePath() +
	        		"/com.elverio/temp/" + lyricFileName);
	        if (lyricFileName != null && !f.exists())
	        {
	            if(lyricFile.exists())
	            {
	                InputStream inputStream = lyricFile.getInputStream();
	                partial = f;
                	OutputStream outputStream = new FileOutputStream(f.getAbsolutePath());

	                int length;
	                byte[] buffer = new byte[64000];
	                while ((length = inputStream.read(buffer)) > 0){
	                    outputStream.write(buffer, 0, length);
	                }
	                outputStream.flush();
	                outputStream.close();
	                partial = null;
	                inputStream.close();
	            }
	        }

	    }
	    catch(Exception e){
	        e.printStackTrace();
	        // A copy cut short is removed, so that it is not taken as whole next time.
	        if(partial != null)
	        	partial.delete();
	    }

        // The record is returned even after an exception, keeping whatever fields were set before
        // the failure.
        return record;
    }

    protected void onSongLoaded(SongRecord result)
    {
    	if(activity.handler == null || SongQueue.getInstance().isEmpty()
				|| result.index != SongManager.getInstance().getQueueIdById(SongQueue.getInstance().getIdAt(0)))
		{
			// skip if this song is no longer first in the queue
			return;
		}

		MainActivity.loadLyricsFor(activity, result.fullPath);

		if(result.fullPath.endsWith(".mid"))
		{
			File file = new File(result.fullPath);

			// MIDI files under 2,000,000 bytes have their lyrics parsed directly with the audio
			// button hidden. Larger files, and all non-MIDI files, go to openKaraokeFor. A missing
			// file has length 0, so it takes the parse branch.
			if(file.length() < 2000000L)
			{
				activity.audioButton.setVisibility(View.INVISIBLE);
				activity.playbackController.play(result.fullPath);
			}
			else
			{
				MainActivity.openKaraokeFor(activity, result.fullPath);
			}
		}
		else
		{
			MainActivity.openKaraokeFor(activity, result.fullPath);
		}
    }

    @Override
    protected SongRecord doInBackground(Integer... params)
    {
    	return loadSongFiles(params);
    }


    @Override
    protected void onPostExecute(SongRecord result)
    {
    	onSongLoaded(result);
    }
}
