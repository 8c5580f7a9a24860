/*
 * Callbacks for moving or checking a song by id and for announcing that the queue changed.
 */
package com.elverio.player;

public interface QueueActionListener
{
	public boolean onItemMove(int what, int songId);
	public void onItemChecked(int songId, boolean insert);
	public void onQueueChanged();
}
