/*
 * Answers AudioManager.getProperty with fixed output values, so code that reads the output sample
 * rate and frames per buffer gets numbers rather than null.
 */
package com.elverio.player;

import android.media.AudioManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;

/**
 * The host's part under Robolectric: the audio output properties a device reports, which the
 * main screen reads to set up the native player. Tests that start the main screen name it in
 * {@code @Config(shadows = HostAudioManager.class)}.
 */
@Implements(AudioManager.class)
public class HostAudioManager extends ShadowAudioManager {

	@Implementation
	protected String getProperty(String key) {
		// Both values are returned as strings, the form getProperty uses on a device.
		if (AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE.equals(key)) {
			return "48000";
		}
		if (AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER.equals(key)) {
			return "256";
		}
		// Any other key answers null, as an unknown property would.
		return null;
	}
}
