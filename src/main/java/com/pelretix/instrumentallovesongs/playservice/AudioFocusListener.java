/*
 * Receives AudioFocusHelper's focus changes: regained, or lost with or without leave to duck.
 */
package com.pelretix.instrumentallovesongs.playservice;

public interface AudioFocusListener
{
	void onAudioFocusGained();

	void onAudioFocusLost(boolean canDuck);
}
