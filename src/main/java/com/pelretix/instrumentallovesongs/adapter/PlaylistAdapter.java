package com.pelretix.instrumentallovesongs.adapter;

import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.google.android.gms.ads.AdRequest;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.pelretix.instrumentallovesongs.MainActivity2;
import com.pelretix.instrumentallovesongs.R;
import com.pelretix.instrumentallovesongs.media.Playlist;
import com.pelretix.instrumentallovesongs.media.Track;

import java.util.ArrayList;

/**
 * Rows of playlists: name, number of songs and the first song's artwork. Playlists marked as ad
 * slots get a banner row instead.
 */
public class PlaylistAdapter extends BaseAdapter
{
	public interface PlaylistAdapterListener
	{
		void onPlaylistClick(Playlist playlist);

		void onPlaylistMenu(View anchor, Playlist playlist);
	}

	private final MainActivity2 activity;
	private final ArrayList<Playlist> playlists;
	private final Typeface titleFont;
	private final Typeface secondaryFont;
	private final DisplayImageOptions imageOptions;
	private PlaylistAdapterListener listener;

	public PlaylistAdapter(MainActivity2 activity, ArrayList<Playlist> playlists, Typeface titleFont,
			Typeface secondaryFont, DisplayImageOptions imageOptions)
	{
		this.activity = activity;
		this.playlists = playlists;
		this.titleFont = titleFont;
		this.secondaryFont = secondaryFont;
		this.imageOptions = imageOptions;
	}

	public void setPlaylistAdapterListener(PlaylistAdapterListener listener)
	{
		this.listener = listener;
	}

	@Override
	public int getCount()
	{
		return playlists.size();
	}

	@Override
	public Playlist getItem(int position)
	{
		return playlists.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public int getViewTypeCount()
	{
		return 2;
	}

	@Override
	public int getItemViewType(int position)
	{
		return getItem(position).isLoaded() ? 1 : 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		final Playlist playlist = getItem(position);
		if (playlist.isLoaded())
		{
			return convertView != null ? convertView
					: SongAdapter.createAdRow(activity, parent, new AdRequest.Builder().build());
		}
		ArrayList<Track> tracks = playlist.getTracks();
		int size = tracks == null ? 0 : tracks.size();
		View row = SongAdapter.createRow(activity, convertView, parent, playlist.getName(),
				activity.getString(R.string.format_song_count, size),
				size > 0 ? SongAdapter.artworkOf(tracks.get(0)) : null, titleFont, secondaryFont, imageOptions);
		row.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				if (listener != null)
				{
					listener.onPlaylistClick(playlist);
				}
			}
		});
		row.findViewById(R.id.btn_menu).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				if (listener != null)
				{
					listener.onPlaylistMenu(view, playlist);
				}
			}
		});
		return row;
	}
}
