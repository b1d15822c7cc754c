package com.pelretix.instrumentallovesongs.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public class BitmapUtils
{
	/**
	 * Decodes the stream at the largest power-of-two reduction that still covers width x height.
	 */
	public static Bitmap decodeSampledBitmap(InputStream stream, int width, int height) throws IOException
	{
		byte[] data = FileStore.readBytes(stream);
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(new ByteArrayInputStream(data), null, options);
		calculateInSampleSize(options, width, height);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeStream(new ByteArrayInputStream(data), null, options);
	}

	/**
	 * Sets options.inSampleSize from the bounds already read into options, and returns it.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int width, int height)
	{
		int sampleSize = 1;
		while (options.outWidth / (sampleSize * 2) >= width && options.outHeight / (sampleSize * 2) >= height)
		{
			sampleSize *= 2;
		}
		options.inSampleSize = sampleSize;
		return sampleSize;
	}
}
