/*
 * Implemented by whatever applies EqualizerPanel's bar values; the panel only calls it.
 */
package com.elverio.player;

/**
 * Receives the DSP panel's settings: the three band gains (1 is flat) and the tone in semitones.
 */
public interface EqualizerCallback
{
	public void setGains(float lowGain, float midGain, float highGain);
	public void setTone(int tone);
}
