/*
 * Opens a URL in whatever app handles ACTION_VIEW.
 */
package com.pelretix.instrumentallovesongs.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

public class LinkOpener
{
	public static void openUrl(Activity activity, String url)
	{
		try
		{
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		}
		catch (ActivityNotFoundException e)
		{
			e.printStackTrace();
		}
	}
}
