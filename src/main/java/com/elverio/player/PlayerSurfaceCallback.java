/*
 * Completes deferred video setup: when the surface appears, it hands the holder to KaraokePlayer,
 * replaces any old player with a new one that draws on that holder, and calls prepare. Audio paths
 * are ignored, and a changed or destroyed surface does nothing.
 */
package com.elverio.player;

import android.media.MediaPlayer;
import android.view.SurfaceHolder;

class PlayerSurfaceCallback implements SurfaceHolder.Callback {

	final KaraokePlayer player;
	
	PlayerSurfaceCallback(KaraokePlayer player) {
		this.player = player;
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (player.path != null && !player.path.toLowerCase().endsWith(".mid") && !player.path.toLowerCase().endsWith(".mp3")) {
			player.surfaceHolder = holder;
			
			if (player.mediaPlayer != null) {
				player.mediaPlayer.reset();
				player.mediaPlayer.release();
				player.mediaPlayer = null;
			}

			player.mediaPlayer = new MediaPlayer();
			player.mediaPlayer.setDisplay(player.surfaceHolder);
			player.prepare();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {}

}
