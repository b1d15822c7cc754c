/*
 * Converts dp to pixels and reads the screen size from the context's display metrics.
 */
package com.pelretix.instrumentallovesongs.util;

import android.content.Context;
import android.util.DisplayMetrics;

public class DisplayUtils
{
	public static float dpToPx(Context context, float dp)
	{
		// Not rounded: 16 dp at density 2.0 gives 32.0 px.
		return dp * context.getResources().getDisplayMetrics().density;
	}

	/**
	 * Width and height of the screen in pixels.
	 */
	public static int[] getScreenSize(Context context)
	{
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return new int[]{metrics.widthPixels, metrics.heightPixels};
	}
}
