/*
 * Holds a named playlist as two parallel lists: persisted track ids, and in-memory Track objects
 * that callers fill in after loading. addTrack and removeTrack keep both lists in step when the id
 * list exists, while containsTrack looks only at the Track objects. The no-argument constructor
 * leaves both lists null, and setTrackIds or addTrack creates the Track list.
 */
package com.pelretix.instrumentallovesongs.media;

import com.google.android.gms.ads.AdRequest;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Gson stores only id, name and datas. The track list, ad slot flag and ad request are transient
 * and must be rebuilt after deserializing.
 */
public class Playlist
{
	@SerializedName(value = "id")
	private long playlistId;
	
	@SerializedName(value = "name")
	private String name;
	
	@SerializedName(value = "datas")
	private ArrayList<Long> trackIds;
	
	private transient ArrayList<Track> tracks;
	private transient boolean adRequested;
	private transient AdRequest adRequest;
	
	public Playlist(long playlistId, String name)
	{
		this.playlistId = playlistId;
		this.name = name;
		
		this.tracks = new ArrayList<Track>();
	}
	
	public Playlist()
	{
	}
	
	/**
	 * A null track is ignored. The id is appended only when addId is true and an id list already
	 * exists, and no constructor creates one; e.g. a playlist built with (5, "Mix") records no ids
	 * until setTrackIds is called.
	 */
	public void addTrack(Track track, boolean addId)
	{
		if(this.tracks == null)
		{
			this.tracks = new ArrayList<Track>();
		}
		
		if(this.tracks != null && track != null)
		{
			this.tracks.add(track);	
			
			if(addId && trackIds != null)
			{
				trackIds.add(track.getTrackId());
			}
		}
	}
	
	public ArrayList<Long> getTrackIds()
	{
		return trackIds;
	}
	
	public ArrayList<Track> getTracks()
	{
		return tracks;
	}
	
	public String getName()
	{
		return name;
	}
	
	public boolean isAdRequested()
	{
		return adRequested;
	}
	
	public boolean containsTrack(long trackId)
	{
		if(tracks != null && tracks.size() > 0)
		{
			for(Track track : tracks)
			{
				if(track.getTrackId() == trackId)
				{
					return true;
				}
			}
			
			return false;
		}
		
		return false;
	}
	
	/**
	 * Matches by track id, not by object, and removes only the first match from each list.
	 * Comparing the Long id with a long unboxes it, so == compares values here.
	 */
	public void removeTrack(Track track)
	{
		if(tracks != null && tracks.size() > 0 && track != null)
		{
			Iterator<Track> iterator = tracks.iterator();
			
			while(iterator.hasNext())
			{
				Track localTrack = iterator.next();
				
				if(localTrack.getTrackId() == track.getTrackId())
				{
					iterator.remove();
					break;
				}
			}
				
			if(trackIds != null && trackIds.size() > 0)
			{
				Iterator<Long> trackIterator = trackIds.iterator();
				
				while(trackIterator.hasNext())
				{
					Long id = trackIterator.next();
					
					if(id == track.getTrackId())
					{
						trackIterator.remove();
						break;
					}
				}
			}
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
	
	public void setTrackIds(ArrayList<Long> trackIds)
	{
		this.trackIds = trackIds;
		
		if(this.tracks == null)
		{
			tracks = new ArrayList<Track>();
		}
	}
	
	public void setTracks(ArrayList<Track> tracks)
	{
		this.tracks = tracks;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}
}
