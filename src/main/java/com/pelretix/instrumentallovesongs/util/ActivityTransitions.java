package com.pelretix.instrumentallovesongs.util;

import android.app.Activity;
import android.content.Intent;

public class ActivityTransitions
{
	/**
	 * Starts the intent with the given enter and exit animations, then finishes the caller when
	 * finish is set.
	 */
	public static void startWithTransition(Activity activity, int enterAnim, int exitAnim, boolean finish, Intent intent)
	{
		activity.startActivity(intent);
		activity.overridePendingTransition(enterAnim, exitAnim);
		if (finish)
		{
			activity.finish();
		}
	}
}
