/*
 * Turns each playlist into a row through RowAdapter's createRow, with its name, a song count and
 * the first track's artwork. A playlist marked for an ad gets a banner row instead. Taps on the
 * row and on its menu button go to one optional listener.
 */
package com.pelretix.instrumentallovesongs.adapter;

import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdRequest;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.pelretix.instrumentallovesongs.BaseActivity;
import com.pelretix.instrumentallovesongs.R;
import com.pelretix.instrumentallovesongs.media.Playlist;
import com.pelretix.instrumentallovesongs.media.Track;

import java.util.ArrayList;

/**
 * Rows of playlists: name, number of songs and the first song's artwork. Playlists marked as ad
 * slots get a banner row instead.
 */
public class PlaylistAdapter extends RowAdapter<Playlist>
{
	public interface PlaylistAdapterListener
	{
		void onPlaylistClick(Playlist playlist);

		void onPlaylistMenu(View anchor, Playlist playlist);
	}

	/**
	 * Null until setPlaylistAdapterListener is called. The click handlers read it when a click
	 * happens, so a listener set later still takes effect.
	 */
	private PlaylistAdapterListener listener;

	public PlaylistAdapter(BaseActivity activity, ArrayList<Playlist> playlists, Typeface titleFont,
			Typeface secondaryFont, DisplayImageOptions imageOptions)
	{
		super(activity, playlists, titleFont, secondaryFont, imageOptions);
	}

	public void setPlaylistAdapterListener(PlaylistAdapterListener listener)
	{
		this.listener = listener;
	}

	@Override
	boolean isAdSlot(Playlist playlist)
	{
		return playlist.isAdRequested();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		final Playlist playlist = getItem(position);
		if (isAdSlot(playlist))
		{
			// getItemViewType gives ad rows their own type, so a recycled convertView here is an
			// earlier ad row. It is returned as is, and its banner is not loaded again.
			return convertView != null ? convertView : createAdRow(parent, new AdRequest.Builder().build());
		}
		ArrayList<Track> tracks = playlist.getTracks();
		// A null track list counts as zero songs and gives no artwork. For example, three tracks
		// give the count 3 and the art of tracks.get(0).
		int size = tracks == null ? 0 : tracks.size();
		// createRow reuses convertView when there is one, so every field is set again on each
		// bind.
		View row = createRow(convertView, parent, playlist.getName(),
				activity.getString(R.string.format_song_count, size), size > 0 ? artworkOf(tracks.get(0)) : null);
		row.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Taps made before a listener is set are ignored.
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
					// The menu button itself is passed on as the anchor view.
					listener.onPlaylistMenu(view, playlist);
				}
			}
		});
		return row;
	}
}
