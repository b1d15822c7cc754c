/*
 * Registers the client wrapped by RemoteControlClientCompat with the deprecated AudioManager call.
 */
package com.pelretix.instrumentallovesongs.playservice;

import android.media.AudioManager;

@SuppressWarnings("deprecation")
public class RemoteControlHelper
{
	public static void registerRemoteControlClient(AudioManager audioManager, RemoteControlClientCompat client)
	{
		audioManager.registerRemoteControlClient(client.getActualRemoteControlClient());
	}
}
