/*
 * Two static natives read the engine's current pitch and EQ back into Java, and the private
 * constructor keeps the class from being instantiated.
 */
package com.elverio.player;

/**
 * Reads back what reached the native audio engine stand-in (stubs/skplayer/audio.c): the pitch
 * and the 3-band EQ, which MainActivity sets through natives and never reads. libskplayer is
 * loaded by MainActivity, so these work once the main screen has started.
 */
final class AudioEngineState {

	private AudioEngineState() {
	}

	/** The pitch in semitones. */
	static native int pitch();

	/** {enabled (0 or 1), low, mid, high gain}. */
	static native float[] eq();
}
