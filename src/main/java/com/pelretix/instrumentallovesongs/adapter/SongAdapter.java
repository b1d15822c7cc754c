/*
 * Builds song rows through RowAdapter's createRow with title, artist, artwork and a formatted
 * duration. A track marked as an ad slot gets a banner row that loads the track's own ad request.
 * Play and menu taps go to one optional listener.
 */
package com.pelretix.instrumentallovesongs.adapter;

import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.pelretix.instrumentallovesongs.BaseActivity;
import com.pelretix.instrumentallovesongs.R;
import com.pelretix.instrumentallovesongs.media.Track;

import java.util.ArrayList;

/**
 * Rows of songs for the song lists. Tracks marked as ad slots get a banner row instead.
 */
public class SongAdapter extends RowAdapter<Track>
{
	public interface OnSongActionListener
	{
		void onSongPlay(Track track);

		void onSongMenu(View anchor, Track track);
	}

	/**
	 * Stays null until set. Each handler checks it at click time.
	 */
	private OnSongActionListener listener;

	public SongAdapter(BaseActivity activity, ArrayList<Track> tracks, Typeface titleFont,
			Typeface secondaryFont, DisplayImageOptions imageOptions)
	{
		super(activity, tracks, titleFont, secondaryFont, imageOptions);
	}

	public void setOnSongActionListener(OnSongActionListener listener)
	{
		this.listener = listener;
	}

	@Override
	boolean isAdSlot(Track track)
	{
		return track.isAdRequested();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		final Track track = getItem(position);
		if (isAdSlot(track))
		{
			// A recycled ad row is returned untouched, so it keeps its earlier ad, and the track's
			// request is not used.
			return convertView != null ? convertView : createAdRow(parent, track.getAdRequest());
		}
		View row = createRow(convertView, parent, track.getTitle(), track.getArtist(), artworkOf(track));
		// createRow leaves tv_duration alone, so its font and text are set here on every bind,
		// recycled rows included.
		TextView duration = row.findViewById(R.id.tv_duration);
		duration.setTypeface(secondaryFont);
		// Dividing by 1000 turns the millisecond duration from MediaStore into seconds. For
		// example, 215,000 becomes 215.
		duration.setText(activity.formatDuration(track.getDuration() / 1000));
		row.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				if (listener != null)
				{
					// The captured track is final, so each handler acts on the track bound in this
					// getView call.
					listener.onSongPlay(track);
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
					listener.onSongMenu(view, track);
				}
			}
		});
		return row;
	}
}
