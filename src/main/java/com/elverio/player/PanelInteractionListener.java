/*
 * A callback-only contract: implementers get one call with no arguments and return nothing.
 */
package com.elverio.player;

/**
 * Told of every user action on a panel (DSP, queue, song list), so the owner can restart its
 * auto-hide timer.
 */
public interface PanelInteractionListener
{
	public void onInteraction();
}
