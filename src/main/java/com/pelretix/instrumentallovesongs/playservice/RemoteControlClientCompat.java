/*
 * Wraps RemoteControlClient for lock-screen controls. The client is built around the media button
 * PendingIntent. Playback state and transport flags are passed straight through. Metadata goes
 * through MetadataEditor, whose put calls chain and take effect only on apply.
 */
package com.pelretix.instrumentallovesongs.playservice;

import android.app.PendingIntent;
import android.graphics.Bitmap;
import android.media.RemoteControlClient;

/**
 * Lock-screen controls before media sessions, over android.media.RemoteControlClient.
 */
@SuppressWarnings("deprecation")
public class RemoteControlClientCompat
{
	private final RemoteControlClient client;

	public RemoteControlClientCompat(PendingIntent mediaButtonIntent)
	{
		client = new RemoteControlClient(mediaButtonIntent);
	}

	/**
	 * Package-private so that RemoteControlHelper can hand the platform client to AudioManager.
	 */
	RemoteControlClient getActualRemoteControlClient()
	{
		return client;
	}

	public void setPlaybackState(int state)
	{
		client.setPlaybackState(state);
	}

	public void setTransportControlFlags(int flags)
	{
		client.setTransportControlFlags(flags);
	}

	/**
	 * With startEmpty true the earlier metadata is cleared. With false it is kept and only the
	 * keys put are replaced.
	 */
	public MetadataEditor editMetadata(boolean startEmpty)
	{
		return new MetadataEditor(client.editMetadata(startEmpty));
	}

	/**
	 * Each put returns this, so a caller can chain putString(...).putLong(...).apply().
	 */
	public static class MetadataEditor
	{
		private final RemoteControlClient.MetadataEditor editor;

		MetadataEditor(RemoteControlClient.MetadataEditor editor)
		{
			this.editor = editor;
		}

		public MetadataEditor putString(int key, String value)
		{
			editor.putString(key, value);
			return this;
		}

		public MetadataEditor putLong(int key, long value)
		{
			editor.putLong(key, value);
			return this;
		}

		public MetadataEditor putBitmap(int key, Bitmap bitmap)
		{
			editor.putBitmap(key, bitmap);
			return this;
		}

		/**
		 * Until apply, none of the values put reach the lock screen.
		 */
		public void apply()
		{
			editor.apply();
		}
	}
}
