package com.pelretix.instrumentallovesongs.util;

import android.os.Build;

public class VersionUtils
{
	/**
	 * Media sessions replace RemoteControlClient from Lollipop on.
	 */
	public static boolean supportsMediaSession()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	}
}
