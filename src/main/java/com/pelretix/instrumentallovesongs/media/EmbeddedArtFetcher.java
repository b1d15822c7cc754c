/*
 * Serves content URIs to Universal Image Loader by first reading the audio file's embedded picture
 * with MediaMetadataRetriever and returning its bytes as a stream. When the URI is empty, the file
 * has no picture or reading fails, the retriever is released and the base downloader's normal
 * content stream is returned.
 */
package com.pelretix.instrumentallovesongs.media;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import com.pelretix.instrumentallovesongs.util.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

public class EmbeddedArtFetcher extends com.nostra13.universalimageloader.core.download.BaseImageDownloader
{
	public EmbeddedArtFetcher(Context context)
	{
		super(context);
	}
	
	@Override
	protected InputStream getStreamFromContent(String imageUri, Object extra) throws FileNotFoundException
	{
		if(!StringUtils.isEmpty(imageUri))
		{
			Uri uri = Uri.parse(imageUri);
			
			if(uri != null)
			{
				MediaMetadataRetriever metadata = new MediaMetadataRetriever();
				try
				{
					metadata.setDataSource(context, uri);
					
					byte[] albumArt = metadata.getEmbeddedPicture();
					
					if(albumArt != null && albumArt.length > 0)
					{
						// The bytes already sit in the array, so releasing the retriever
						// afterwards leaves the stream intact.
						ByteArrayInputStream stream = new ByteArrayInputStream(albumArt);
						metadata.release();	
						return stream;
					}
					else
					{
						metadata.release();
					}
				}
				catch(Exception e)
				{
					try
					{
						metadata.release();
					}
					catch(Exception ex)
					{
					}
				}
			}
		}
		return super.getStreamFromContent(imageUri, extra);
	}
}
