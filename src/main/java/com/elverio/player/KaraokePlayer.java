/*
 * Wraps one MediaPlayer for karaoke playback of local or network paths. Paths ending in .mid or
 * .mp3 are played as audio only; everything else is played as video drawn on a SurfaceView. play()
 * checks the path, then either prepares at once or shows the surface and lets
 * PlayerSurfaceCallback build the player once the surface exists. prepare() starts asynchronous
 * preparation, and onPrepared collects the non-video track indexes and starts playback. The
 * mediaPlayer, path and surfaceHolder fields are shared with that callback. Completion, error,
 * stop and hideVideo all release the player and set it to null, and results reach the
 * PlayerListener.
 */
package com.elverio.player;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnVideoSizeChangedListener;
import android.media.MediaPlayer.TrackInfo;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.io.File;
import java.util.ArrayList;

public class KaraokePlayer implements OnCompletionListener, OnErrorListener, OnPreparedListener, OnVideoSizeChangedListener {

	MediaPlayer mediaPlayer = null;
	SurfaceHolder surfaceHolder;
	private SurfaceView surfaceView;
	
	SurfaceHolder.Callback surfaceCallback = new PlayerSurfaceCallback(this);
	
	String path;
	/**
	 * Millisecond position saved by pause(), where -1 means no resume is pending; startPlayback
	 * seeks to it only when it is above 0 and then clears it.
	 */
	private long resumePosition;
	/**
	 * Index into trackIndexes, not a raw MediaPlayer track number; 0 leaves the default track
	 * playing.
	 */
	private int selectedTrack;
	
	/**
	 * Raw track numbers of every non-video track found in onPrepared; for example, tracks [video,
	 * audio, audio] give [1, 2].
	 */
	private ArrayList trackIndexes;
	
	/**
	 * Set once the surface has been sized to the video, so later size reports don't resize it
	 * again; each play() clears it.
	 */
	private boolean sizeFixed;
	private PlayerListener listener;
	
	/**
	 * The context must be an Activity, because the constructor casts it so that the hardware
	 * volume keys adjust music volume.
	 */
	public KaraokePlayer(Context context, SurfaceView surfaceView, PlayerListener listener) {
		this.listener = listener;
		this.mediaPlayer = new MediaPlayer();
		this.surfaceView = surfaceView;
		
		selectedTrack = 1;
		resumePosition = -1;
		trackIndexes = new ArrayList();
		
		((Activity) context).setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	private void reportError(int errorCode) {
		listener.onError(errorCode);
	}
	
	/**
	 * Expects path to be set and a fresh MediaPlayer, with its display already attached for video;
	 * any failure during setup is reported as error 10002.
	 */
	final void prepare() {
		try {
			mediaPlayer.setDataSource(path);
			
			// Only video needs size-change callbacks, since audio has no surface to size.
			if (!path.toLowerCase().endsWith(".mid") && !path.toLowerCase().endsWith(".mp3")) {
				mediaPlayer.setOnVideoSizeChangedListener(this);
			}
			
			mediaPlayer.setOnCompletionListener(this);
			mediaPlayer.setOnPreparedListener(this);
			mediaPlayer.setOnErrorListener(this);
			
			// Returns at once; playback begins in onPrepared.
			mediaPlayer.prepareAsync();
			
			if (!path.toLowerCase().endsWith(".mid") && !path.toLowerCase().endsWith(".mp3")) {
				surfaceView.requestLayout();
				surfaceView.invalidate();
			}
		} catch (Exception e) {
			reportError(10002);
		}
	}

	private void startPlayback() {
		if (resumePosition > 0) {
			mediaPlayer.seekTo((int)resumePosition);
		}
		resumePosition = -1;
		
		if (!path.toLowerCase().endsWith(".mid") && !path.toLowerCase().endsWith(".mp3")) {
			int vw = mediaPlayer.getVideoWidth();
			int vh = mediaPlayer.getVideoHeight();
			// Whichever comes first, this check or onVideoSizeChanged, fixes the surface size, and
			// the flag stops the other from doing it again.
			if (vw > 0 && vh > 0 && !sizeFixed) {
				sizeFixed = true;
				surfaceHolder.setFixedSize(vw , vh);
			}
			
			mediaPlayer.start();
			
			try {
				// Switching needs more than one non-video track and an index inside the list; for
				// example, trackIndexes [1, 2] with selectedTrack 1 selects raw track 2.
				if (trackIndexes.size() > 1 && (selectedTrack < trackIndexes.size())) {
					if(selectedTrack!=0){
						mediaPlayer.selectTrack((Integer) trackIndexes.get(selectedTrack));	
					}
					
				}
			} catch (Exception e) {
				Log.e("KARAOKE_PLAYER", e.getMessage(), e);
			}
		} else {
			mediaPlayer.start();
		}
	}

	private void notifyCompletion() {
		listener.onCompleted();
	}

	public void release() {
		if (mediaPlayer != null) {
			mediaPlayer.reset();
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	/**
	 * A new choice is always stored, but it is switched live only during video playback with more
	 * than one track; otherwise startPlayback applies it after the next prepare.
	 */
	public void selectTrack(int track) {
		if (track != selectedTrack) {
			selectedTrack = track;
			
			if (trackIndexes.size() <= 1) {
				return;
			} else {
				if (isPlaying() && path != null && !path.toLowerCase().endsWith(".mid") && !path.toLowerCase().endsWith(".mp3")) {
					if (selectedTrack < trackIndexes.size()) {
						try {
							mediaPlayer.selectTrack((Integer) trackIndexes.get(selectedTrack));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
	}

	/**
	 * Rejects an empty path, or a local file that doesn't exist, with error 10002; http and smb
	 * paths skip the existence check.
	 */
	public void play(String path) {
		sizeFixed = false;
		
		if (PlayerUtils.isEmpty(path)) {
			listener.onError(10002);
			return;
		} else {
			if (!path.toLowerCase().startsWith("http") && !path.toLowerCase().startsWith("smb")) {
				if (!new File(path).exists()) {
					listener.onError(10002);
					return;
				}
			}

			this.path = path;
			
			// Audio always gets a fresh player, since the old one may be in any state.
			if (path.toLowerCase().endsWith(".mid") || path.toLowerCase().endsWith(".mp3")) {
				if (mediaPlayer != null) {
					mediaPlayer.reset();
					mediaPlayer.release();
					mediaPlayer = null;
				}

				this.mediaPlayer = new MediaPlayer();
				
				prepare();
			} else {
				// A visible surface can take the display right away; a hidden one is made visible,
				// and setup continues in PlayerSurfaceCallback.surfaceCreated.
				if (surfaceView.getVisibility() == View.VISIBLE) {
					if (mediaPlayer != null) {
						mediaPlayer.reset();
						mediaPlayer.release();
						mediaPlayer = null;
					}
					
					if (surfaceHolder == null)
						surfaceHolder = surfaceView.getHolder();
					this.mediaPlayer = new MediaPlayer();
					mediaPlayer.setDisplay(surfaceHolder);
					prepare();
				} else {
					// playback starts once the surface has been created
					surfaceView.getHolder().addCallback(surfaceCallback);
					surfaceView.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	/**
	 * Saves the position only while actually playing, so a second pause keeps the first position;
	 * with releaseVideo, a video's player is destroyed and its surface hidden.
	 */
	public void pause(boolean releaseVideo) {
		if (PlayerUtils.isEmpty(path) || mediaPlayer == null)
			return;
		else {
			if (isPlaying()) {
				mediaPlayer.pause();
				resumePosition = mediaPlayer.getCurrentPosition();
			}

			if (releaseVideo && path != null && !path.toLowerCase().endsWith(".mid") && !path.toLowerCase().endsWith(".mp3")) {
				hideVideo();
			}
		}
	}

	/**
	 * Clearing surfaceHolder makes play() fetch the holder again, and the player is released
	 * because its display goes away.
	 */
	public void hideVideo() {
		if (surfaceView.getVisibility() == View.VISIBLE) {
			surfaceHolder = null;
			if (mediaPlayer != null) {
				mediaPlayer.reset();
				mediaPlayer.release();
				mediaPlayer = null;
			}

			surfaceView.setVisibility(View.GONE);
		}
	}

	public void resume(boolean reopenVideo) {
		// pause(true) released a video's player; resumePosition tells it is to be made again
		if (PlayerUtils.isEmpty(path) || mediaPlayer == null && (!reopenVideo || resumePosition < 0))
			return;
		
		// Without reopenVideo, the current player continues from where it paused.
		if(!reopenVideo) {
			mediaPlayer.start();
			return;
		}
		
		// Video waits for surfaceCreated to rebuild and prepare a player, and startPlayback then
		// seeks to the saved position.
		if (!path.toLowerCase().endsWith(".mid") && !path.toLowerCase().endsWith(".mp3")) {			
			surfaceView.getHolder().addCallback(surfaceCallback);
			surfaceView.setVisibility(View.VISIBLE);
		} else {
			mediaPlayer.start();
		}
	}

	/**
	 * Stores the choice without a live switch, unlike selectTrack; it takes effect at the next
	 * onPrepared.
	 */
	public void setTrackIndex(int index) {
		selectedTrack = index;
	}

	/**
	 * Once removed, surface creation no longer rebuilds the player.
	 */
	public void detachSurface() {
		surfaceView.getHolder().removeCallback(surfaceCallback);
	}

	public void rewind(boolean paused) {
		// mediaPlayer is null while a native-player song (.mp3) is paused
		if (paused && mediaPlayer != null){
			mediaPlayer.seekTo(0);
		}
		else {
			if (isPlaying())
				mediaPlayer.seekTo(0);
		}
	}

	public void stop() {
		// With the player also released, a later resume(true) returns early because no position is
		// pending.
		resumePosition = -1;
		if (isPlaying()) {
			mediaPlayer.stop();
		}
		if (mediaPlayer != null) {
			mediaPlayer.reset();
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	/**
	 * -1 means nothing is playing, including while paused.
	 */
	public int getCurrentPosition() {
		if (isPlaying())
			return mediaPlayer.getCurrentPosition();
		else
			return -1;
	}

	/**
	 * Any exception from a player in a bad state reads as not playing, so callers can use this as
	 * a null-safe guard.
	 */
	public boolean isPlaying() {
		try {
			if (mediaPlayer != null)
				return mediaPlayer.isPlaying();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	@Override
	public void onCompletion(MediaPlayer mp) {
		// The finished player is released before the listener hears of it, so play can be called
		// from the callback.
		if (mediaPlayer != null) {
			mediaPlayer.reset();
			mediaPlayer.release();
			mediaPlayer = null;
		}
		notifyCompletion();
	}

	@Override
	public boolean onError(MediaPlayer mp, int errorCode, int extra) {
		if (mediaPlayer != null) {
			mediaPlayer.reset();
			mediaPlayer.release();
			mediaPlayer = null;
		}

		// Passes the player's own error code on; this class uses 10002 for a bad path or a failed
		// setup.
		reportError(errorCode);
		return false;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		if (path != null && !path.toLowerCase().endsWith(".mid") && !path.toLowerCase().endsWith(".mp3")) {
			try {
				TrackInfo[] trackInfo = mediaPlayer.getTrackInfo();
				trackIndexes.clear();
				for (int i = 0; i < trackInfo.length; ++i)
					if (trackInfo[i].getTrackType() != TrackInfo.MEDIA_TRACK_TYPE_VIDEO)
						trackIndexes.add(i);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}

		// onReady fires only after playback has started.
		startPlayback();
		
		listener.onReady();
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		if (width > 0 && height > 0 && !sizeFixed) {
			sizeFixed = true;
			surfaceHolder.setFixedSize(width, height);
		}
	}
}
