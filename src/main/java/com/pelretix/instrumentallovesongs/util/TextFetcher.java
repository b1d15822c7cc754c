package com.pelretix.instrumentallovesongs.util;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class TextFetcher
{
	/**
	 * The body of an HTTP GET on url, or null when the request fails or the server answers with
	 * an error.
	 */
	public static InputStream openStream(String url)
	{
		try
		{
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK)
			{
				return connection.getInputStream();
			}
			connection.disconnect();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}
}
