/*
 * Reads and writes whole files as UTF-8 text. The readers share read, which closes the stream.
 * Every failure becomes null or false, not an exception.
 */
package com.pelretix.instrumentallovesongs.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Small text files: the library's playlists.dat and tracks.dat, and the app's own files. A
 * missing or unreadable file reads as null.
 */
public class FileStore
{
	public static String readFile(String dir, String name)
	{
		File file = new File(dir, name);
		// A directory or a missing path returns null before any stream is opened.
		if (!file.isFile())
		{
			return null;
		}
		try
		{
			return read(new FileInputStream(file));
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return null;
		}
	}

	public static boolean writeFile(String dir, String name, String text)
	{
		// Creates the file or truncates an existing one. The directory must already exist, or the
		// IOException makes this return false.
		try (FileOutputStream out = new FileOutputStream(new File(dir, name)))
		{
			out.write(text.getBytes(StandardCharsets.UTF_8));
			return true;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return false;
		}
	}

	public static String readInternal(Context context, String name)
	{
		try
		{
			// A missing file throws FileNotFoundException, an IOException, so it gives null
			// without a printed trace.
			return read(context.openFileInput(name));
		}
		catch (IOException e)
		{
			return null;
		}
	}

	private static String read(InputStream in) throws IOException
	{
		// Try-with-resources closes the caller's stream even when reading fails.
		try (InputStream stream = in)
		{
			return new String(readBytes(stream), StandardCharsets.UTF_8);
		}
	}

	public static byte[] readBytes(InputStream stream) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int read;
		// Reads 8 KB at a time until -1 and holds the whole stream in memory.
		while ((read = stream.read(buffer)) != -1)
		{
			bytes.write(buffer, 0, read);
		}
		return bytes.toByteArray();
	}
}
