/*
 * Callbacks through which KaraokePlayer reports that playback finished, that it started, or an
 * error code.
 */
package com.elverio.player;

interface PlayerListener {

	void onCompleted();
	void onReady();
	void onError(int errorCode);
	
}
