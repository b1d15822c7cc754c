/*
 * Maps incoming broadcasts to MusicService commands and starts the service with each one. Audio
 * becoming noisy becomes a pause. Next, stop and toggle broadcasts must carry the app's package
 * name as their prefix. Media button key presses are mapped by key code.
 */
package com.pelretix.instrumentallovesongs.playservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;

/**
 * Turns the notification's buttons, media buttons and audio becoming noisy into MusicService
 * actions.
 */
public class MusicIntentReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		// An intent without an action matches nothing, and this early return keeps the equals
		// calls below from failing.
		if (action == null)
		{
			return;
		}
		String command = null;
		String packageName = context.getPackageName();
		if (action.equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
		{
			command = ".action.PAUSE";
		}
		else if (action.equals(packageName + ".action.NEXT"))
		{
			command = ".action.NEXT";
		}
		else if (action.equals(packageName + ".action.STOP"))
		{
			command = ".action.STOP";
		}
		else if (action.equals(packageName + ".action.TOGGLE_PLAYBACK"))
		{
			command = ".action.TOGGLE_PLAYBACK";
		}
		else if (action.equals(Intent.ACTION_MEDIA_BUTTON))
		{
			KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
			// Only the key-down half of a press is used, so a press and its release start the
			// service once, not twice.
			if (event == null || event.getAction() != KeyEvent.ACTION_DOWN)
			{
				return;
			}
			// Keys not listed here leave command null, so no service is started.
			switch (event.getKeyCode())
			{
				case KeyEvent.KEYCODE_HEADSETHOOK:
				case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
					command = ".action.TOGGLE_PLAYBACK";
					break;
				case KeyEvent.KEYCODE_MEDIA_PLAY:
					command = ".action.PLAY";
					break;
				case KeyEvent.KEYCODE_MEDIA_PAUSE:
					command = ".action.PAUSE";
					break;
				case KeyEvent.KEYCODE_MEDIA_STOP:
					command = ".action.STOP";
					break;
				case KeyEvent.KEYCODE_MEDIA_NEXT:
					command = ".action.NEXT";
					break;
				case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
					command = ".action.PREVIOUS";
					break;
			}
		}
		if (command != null)
		{
			Intent service = new Intent(context, MusicService.class);
			// The service action takes a fixed prefix, not packageName: a package-prefixed
			// ".action.NEXT" broadcast starts MusicService with
			// "com.pelretix.musicplayer.action.NEXT".
			service.setAction("com.pelretix.musicplayer" + command);
			context.startService(service);
		}
	}
}
