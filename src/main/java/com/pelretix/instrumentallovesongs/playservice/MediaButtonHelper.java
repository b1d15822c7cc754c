/*
 * Registers a component for hardware media button events through the deprecated AudioManager call.
 */
package com.pelretix.instrumentallovesongs.playservice;

import android.content.ComponentName;
import android.media.AudioManager;

@SuppressWarnings("deprecation")
public class MediaButtonHelper
{
	public static void registerMediaButtonReceiver(AudioManager audioManager, ComponentName receiver)
	{
		audioManager.registerMediaButtonEventReceiver(receiver);
	}
}
