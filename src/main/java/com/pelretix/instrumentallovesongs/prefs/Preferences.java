/*
 * Reads and writes the app's flags and equalizer settings as static calls on one private
 * SharedPreferences file. Boolean and String writes each go through a put helper.
 */
package com.pelretix.instrumentallovesongs.prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings in SharedPreferences.
 */
public class Preferences
{
	/**
	 * Every key below lives in this one file, so renaming it makes all saved settings read as
	 * their defaults.
	 */
	private static final String FILE = "music_prefs";

	/**
	 * Fetched anew on each call. MODE_PRIVATE keeps the file to this app.
	 */
	private static SharedPreferences prefs(Context context)
	{
		return context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
	}

	private static void put(Context context, String key, boolean value)
	{
		// apply updates the in-memory values at once and writes to disk in the background, so a
		// read right after sees the new value.
		prefs(context).edit().putBoolean(key, value).apply();
	}

	private static void put(Context context, String key, String value)
	{
		prefs(context).edit().putString(key, value).apply();
	}

	public static boolean isFirstLaunch(Context context)
	{
		// Defaults to true when the key is absent, so a fresh install counts as a first launch
		// until setFirstLaunch(false) is saved.
		return prefs(context).getBoolean("first_launch", true);
	}

	public static void setFirstLaunch(Context context, boolean value)
	{
		put(context, "first_launch", value);
	}

	public static boolean isAppStarted(Context context)
	{
		return prefs(context).getBoolean("app_started", false);
	}

	public static void setAppStarted(Context context, boolean value)
	{
		put(context, "app_started", value);
	}

	/**
	 * Written here but never read by any getter in this class.
	 */
	public static void setPlayerOpened(Context context, boolean value)
	{
		put(context, "player_opened", value);
	}

	public static boolean isShuffle(Context context)
	{
		return prefs(context).getBoolean("shuffle", false);
	}

	public static void setShuffle(Context context, boolean value)
	{
		put(context, "shuffle", value);
	}

	public static boolean isRepeat(Context context)
	{
		return prefs(context).getBoolean("repeat", false);
	}

	public static void setRepeat(Context context, boolean value)
	{
		put(context, "repeat", value);
	}

	public static boolean isEqualizerEnabled(Context context)
	{
		return prefs(context).getBoolean("equalizer_enabled", false);
	}

	public static void setEqualizerEnabled(Context context, boolean value)
	{
		put(context, "equalizer_enabled", value);
	}

	public static String getPreset(Context context)
	{
		// Null until savePreset has been called once.
		return prefs(context).getString("preset", null);
	}

	public static void savePreset(Context context, String presetId)
	{
		put(context, "preset", presetId);
	}

	/**
	 * Band levels joined by colons, such as "300:0:-150".
	 */
	public static String getBandLevels(Context context)
	{
		// Null until saveBandLevels has been called once, so callers must handle a missing value
		// before splitting on colons.
		return prefs(context).getString("band_levels", null);
	}

	public static void saveBandLevels(Context context, String levels)
	{
		put(context, "band_levels", levels);
	}
}
