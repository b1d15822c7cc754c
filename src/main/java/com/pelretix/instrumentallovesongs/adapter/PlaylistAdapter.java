package com.pelretix.instrumentallovesongs.adapter;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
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
		View row = convertView != null ? convertView
				: LayoutInflater.from(activity).inflate(R.layout.item_track, parent, false);
		TextView name = row.findViewById(R.id.tv_title);
		TextView count = row.findViewById(R.id.tv_subtitle);
		name.setTypeface(titleFont);
		count.setTypeface(secondaryFont);
		name.setText(playlist.getName());
		ArrayList<Track> tracks = playlist.getTracks();
		int size = tracks == null ? 0 : tracks.size();
		count.setText(activity.getString(R.string.format_song_count, size));
		String artwork = null;
		if (size > 0)
		{
			Track first = tracks.get(0);
			artwork = first.hasLocalPath() ? first.getUri().toString() : first.getArtworkUrl();
		}
		ImageLoader.getInstance().displayImage(artwork, (ImageView) row.findViewById(R.id.img_track), imageOptions);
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
