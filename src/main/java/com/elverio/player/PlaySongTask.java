/*
 * An AsyncTask first copies a song's ".kar" and ".voc" companion files from an SMB share into the
 * local temp folder, on the background thread. It stores both local paths on the activity. On the
 * main thread it checks that the song is still first in the queue. If either local file exists it
 * opens the dual-track player, then streams the remote song through a fresh StreamServer to the
 * playback controller. The karaokePath field carries the remote path from the background step to
 * the post step.
 */
package com.elverio.player;

import android.os.AsyncTask;
import android.os.Environment;

import jcifs.smb.SmbFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PlaySongTask extends AsyncTask<Integer, Integer, Integer>
{
	final MainActivity activity;
	/**
	 * Written in copyToTemp on the background thread. Read in onCopied, which AsyncTask runs after
	 * doInBackground finishes.
	 */
	private String karaokePath;

	public PlaySongTask(MainActivity activity)
	{
		this.activity = activity;
	}

    protected Integer copyToTemp(Integer... songIds)
    {
    	int songId = songIds[0];

    	String fileName = SongManager.getInstance().getFileNameById(songId);
    	karaokePath = SongManager.getInstance().getKaraokeFileById(songId);

    	String ext = karaokePath.substring(karaokePath.length() - 4);
    	String karFile = karaokePath.replace(ext, ".kar");
    	String vocFile = karaokePath.replace(ext, ".voc");
    	String localKarFile = fileName.replace(ext, ".kar");
    	String localVocFile = fileName.replace(ext, ".voc");
    	File partial = null;

        try
	    {
        	SmbFile karSource, vocSource;
	        // The local path is assigned even when nothing is copied, so onCopied checks existence
	        // itself rather than assuming the copy happened.
	        activity.karaokeFile = Environment.getExternalStorageDirectory().getAbsolutePath() +
	        		"/com.elverio/temp/" + localKarFile;

	        File f = new File(activity.karaokeFile);
	        // A local copy that already exists is reused as it is, without comparing size or date.
	        if (!f.exists())
	        {
	            karSource = new SmbFile(karFile);
	            if(karSource.exists())
	            {
	                InputStream inputStream = karSource.getInputStream();
	                // Marked before the output stream opens, so an exception anywhere in the copy
	                // deletes the incomplete file in the catch below.
	                partial = f;
                	OutputStream outputStream = new FileOutputStream(activity.karaokeFile);

	                int length;
	                byte[] buffer = new byte[64000];
	                while ((length = inputStream.read(buffer)) > 0){
	                    outputStream.write(buffer, 0, length);
	                }
	                outputStream.flush();
	                outputStream.close();
	                // Cleared right after the output closes, so an error while closing the input
	                // no longer deletes a complete copy.
	                partial = null;
	                inputStream.close();
	            }
	        }

	        activity.vocalFile = Environment.getExternalStorageDirectory().getAbsolutePath() +
	        		"/com.elverio/temp/" + localVocFile;

	        f = new File(activity.vocalFile);
	        if (!f.exists())
	        {
	            vocSource = new SmbFile(vocFile);
	            if(vocSource.exists())
	            {
	                InputStream inputStream = vocSource.getInputStream();
	                partial = f;
		        	OutputStream outputStream = new FileOutputStream(activity.vocalFile);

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
	        // A copy cut short is removed, so that it is not played now nor taken as whole later.
	        if(partial != null)
	        	partial.delete();
	    }

        // The queue id is returned even when a copy failed, so onCopied still runs for this song.
        return SongManager.getInstance().getQueueIdById(songId);
    }

    protected void onCopied(Integer result)
    {
    	// Both tasks use the same guard: they do nothing if the handler is gone, the queue is
    	// empty, or the first queued song's queue id no longer matches this result.
    	if(activity.handler == null || SongQueue.getInstance().isEmpty()
				|| result != SongManager.getInstance().getQueueIdById(SongQueue.getInstance().getIdAt(0)))
		{
			// skip if this song is no longer first in the queue
			return;
		}

		File kFile = new File(activity.karaokeFile);
		File vFile = new File(activity.vocalFile);
		SmbFile remoteFile = null;

		// One existing track is enough. Both paths are passed even if one of the files is absent.
		if(kFile.exists() || vFile.exists())
		{
			activity.hasKaraokeTrack = true;
			activity.skplayerOpen(activity.karaokeFile, activity.vocalFile);
			activity.skplayerPlayPause(true);
		}

		try
		{
			remoteFile = new SmbFile(karaokePath);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		if(remoteFile != null)
		{
			String mimeType = PlayerUtils.getVideoMimeType(karaokePath);

			try
			{
				// Any earlier server is closed before a new one is created, so the activity holds
				// at most one.
				if(activity.streamServer != null)
				{
					activity.streamServer.close();
					activity.streamServer = null;
				}
				activity.streamServer = new StreamServer(remoteFile, mimeType);

				String streamUrl = activity.streamServer.getUrl(karaokePath);
				activity.playbackController.play(streamUrl);

				// Posts MESSAGE_CHANGESTATUS with arg1 = 1 after 20000 ms, that is, 20 seconds.
				activity.handler.sendMessageDelayed(activity.handler.obtainMessage(
						MainActivity.MESSAGE_CHANGESTATUS, 1, 0),
						20000L);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
    }

    @Override
    protected Integer doInBackground(Integer... params)
    {
    	return copyToTemp(params);
    }


    @Override
    protected void onPostExecute(Integer result)
    {
    	onCopied(result);
    }
}
