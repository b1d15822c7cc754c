package com.pelretix.instrumentallovesongs.util;

public class StringUtils
{
	public static boolean isEmpty(String text)
	{
		return text == null || text.length() == 0;
	}

	/**
	 * True for null, empty or whitespace only.
	 */
	public static boolean isBlank(String text)
	{
		return text == null || text.trim().length() == 0;
	}

	/**
	 * True when the text is a whole number, optionally negative, such as "3" or "-12".
	 */
	public static boolean isNumber(String text)
	{
		return !isEmpty(text) && text.matches("-?\\d+");
	}
}
