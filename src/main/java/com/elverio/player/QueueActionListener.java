package com.elverio.player;

/**
 * Callbacks from the queue UI. QueuePanel calls only onQueueChanged, after each reorder or
 * removal.
 */
public interface QueueActionListener
{
	public boolean onItemMove(int from, int to);
	public void onItemChecked(int pos, boolean isChecked);
	public void onQueueChanged();
}
