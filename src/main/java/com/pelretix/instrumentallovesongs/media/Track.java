/*
 * Describes one audio track, which is either a remote, streamed item read by Gson or a local file
 * identified by its path. clone copies a different set of fields for each kind, getUri builds a
 * MediaStore audio URI from the id, and resolvePlaybackPath chooses between the local path, a
 * downloaded copy and the streaming URL. The ad state and the added date are transient, so Gson
 * neither reads nor writes them.
 */
package com.pelretix.instrumentallovesongs.media;

import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;

import com.pelretix.instrumentallovesongs.data.DataManager;
import com.pelretix.instrumentallovesongs.util.StringUtils;
import com.google.android.gms.ads.AdRequest;
import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.util.Date;

public class Track
{
	/**
	 * Gson also accepts mp3_id for this field, and streaming_url for permalinkUrl.
	 */
	@SerializedName(value = "id", alternate = "mp3_id")
	private long trackId;
	
	@SerializedName(value = "duration")
	private long duration;
	
	@SerializedName(value = "title")
	private String title;
	
	@SerializedName(value = "artist")
	private String artist;
	
	@SerializedName(value = "permalink_url", alternate = "streaming_url")
	private String permalinkUrl;
	
	@SerializedName(value = "user")
	private User uploader;
	
	@SerializedName(value = "artwork_url")
	private String artworkUrl;
	
	@SerializedName(value = "lirik_url")
	private String lyricsUrl;
	
	@SerializedName(value = "path")
	private String localPath;

	private transient Date addedDate;
	private transient AdRequest adRequest;
	private transient boolean adRequested;

	public Track(long trackId, long duration, String title, String artworkUrl, String artist)
	{
		this.trackId = trackId;
		this.duration = duration;
		this.title = title;
		this.artist = artist;
		this.artworkUrl = artworkUrl;
	}

	public Track(String localPath, String title)
	{
		this.localPath = localPath;
		this.title = title;
	}

	public Track()
	{
	}
	
	@Override
	public Track clone()
	{
		// Branches on localPath. The remote branch copies id, title, artist, artwork, uploader,
		// permalink, lyrics and duration; the local branch copies path, title, artwork, uploader,
		// duration, added date and id, but not artist, permalink or lyrics. Neither branch copies
		// ad state.
		if(StringUtils.isEmpty(localPath))
		{
			Track track = new Track(trackId, duration, title, artworkUrl, artist);

			if(uploader != null)
			{
				track.setUploader(uploader.copy());
			}

			track.setPermalinkUrl(permalinkUrl);	
			track.setLyricsUrl(lyricsUrl);
			track.setDuration(duration);

			return track;
		}
		else
		{
			Track track = new Track(localPath, title);
			// Going through the setter applies the large-to-crop rewrite, which the remote
			// branch's constructor call does not.
			track.setArtworkUrl(artworkUrl);
			
			if(uploader != null)
			{
				track.setUploader(uploader.copy());
			}
			
			track.setDuration(duration);
			track.setAddedDate(addedDate);
			track.setTrackId(trackId);

			return track;
		}
	}

	public AdRequest getAdRequest()
	{
		return adRequest;
	}

	public String getArtworkUrl()
	{
		return artworkUrl;
	}

	public Date getAddedDate()
	{
		return addedDate;
	}

	public long getDuration()
	{
		return duration;
	}

	public long getTrackId()
	{
		return trackId;
	}

	public String getLyricsUrl()
	{
		return lyricsUrl;
	}

	public String getLocalPath()
	{
		return localPath;
	}

	public String getArtist()
	{
		return artist;
	}

	public String getPermalinkUrl()
	{
		return permalinkUrl;
	}

	public String getTitle()
	{
		return title;
	}

	public Uri getUri()
	{
		// For example, id 42 yields the external audio media content URI ending in /42.
		return ContentUris.withAppendedId(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, trackId);
	}

	public boolean isAdRequested()
	{
		return adRequested;
	}
	
	public boolean hasLocalPath()
	{
		return !(StringUtils.isEmpty(localPath));
	}

	public void setArtworkUrl(String artworkUrl)
	{
		this.artworkUrl = artworkUrl;

		// String.replace rewrites every occurrence, e.g. art-large.jpg becomes art-crop.jpg.
		if(!StringUtils.isEmpty(artworkUrl) && artworkUrl.contains("large"))
		{
			this.artworkUrl = artworkUrl.replace("large", "crop");
		}
	}

	public void setAdRequested(boolean adRequested)
	{
		this.adRequested = adRequested;

		if(adRequested)
		{
			this.adRequest = new AdRequest.Builder().build();
		}
	}

	public void setAddedDate(Date addedDate)
	{
		this.addedDate = addedDate;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public void setTrackId(long trackId)
	{
		this.trackId = trackId;
	}

	public void setLyricsUrl(String lyricsUrl)
	{
		this.lyricsUrl = lyricsUrl;
	}

	public void setLocalPath(String localPath)
	{
		this.localPath = localPath;
	}

	public void setPermalinkUrl(String permalinkUrl)
	{
		this.permalinkUrl = permalinkUrl;
	}

	public void setUploader(User uploader)
	{
		this.uploader = uploader;
	}
	
	/**
	 * Lookup order: a non-empty localPath is used first; next, a file named after the title plus
	 * .mp3 in the download directory, e.g. Song.mp3; otherwise the permalink URL is returned,
	 * which may be null.
	 */
	public String resolvePlaybackPath(Context context)
	{
		if(!StringUtils.isEmpty(localPath))
		{
			return localPath;
		}
		
		File downloadDir = DataManager.getInstance().getDownloadDir();
		String filename = title + ".mp3";
		File downloadedFile = new File(downloadDir, filename);
		
		if(downloadedFile.exists() && downloadedFile.isFile())
		{
			// As a side effect, when a downloaded <trackId>.jpg exists (e.g. 7.jpg), its path
			// replaces artworkUrl directly, without going through setArtworkUrl.
			File imagesDir = DataManager.getInstance().getImagesDir();
			String imagename = String.valueOf(trackId) + ".jpg";
			File imagefile = new File(imagesDir, imagename);
			
			if(imagefile.exists() && imagefile.isFile())
			{
				//ARTWORK URI TO DOWNLOADED IMAGE
				artworkUrl = imagefile.getAbsolutePath();
			}
			
			return downloadedFile.getAbsolutePath();
		}
		else
		{
			//STREAM TRACK
			return getPermalinkUrl();
		}
	}
}
