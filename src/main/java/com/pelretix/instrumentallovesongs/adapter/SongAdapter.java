package com.pelretix.instrumentallovesongs.adapter;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.pelretix.instrumentallovesongs.MainActivity2;
import com.pelretix.instrumentallovesongs.R;
import com.pelretix.instrumentallovesongs.SplashActivity;
import com.pelretix.instrumentallovesongs.media.Track;

import java.util.ArrayList;

/**
 * Rows of songs for the song lists. Tracks marked as ad slots get a banner row instead.
 */
public class SongAdapter extends BaseAdapter
{
	public interface OnSongActionListener
	{
		void onSongPlay(Track track);

		void onSongMenu(View anchor, Track track);
	}

	private final MainActivity2 activity;
	private final ArrayList<Track> tracks;
	private final Typeface titleFont;
	private final Typeface secondaryFont;
	private final DisplayImageOptions imageOptions;
	private OnSongActionListener listener;

	public SongAdapter(MainActivity2 activity, ArrayList<Track> tracks, Typeface titleFont,
			Typeface secondaryFont, DisplayImageOptions imageOptions)
	{
		this.activity = activity;
		this.tracks = tracks;
		this.titleFont = titleFont;
		this.secondaryFont = secondaryFont;
		this.imageOptions = imageOptions;
	}

	public void setOnSongActionListener(OnSongActionListener listener)
	{
		this.listener = listener;
	}

	@Override
	public int getCount()
	{
		return tracks.size();
	}

	@Override
	public Track getItem(int position)
	{
		return tracks.get(position);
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
		return getItem(position).isAdRequested() ? 1 : 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		final Track track = getItem(position);
		if (track.isAdRequested())
		{
			return convertView != null ? convertView : createAdRow(activity, parent, track.getAdLoader());
		}
		View row = createRow(activity, convertView, parent, track.getTitle(), track.getArtist(), artworkOf(track),
				titleFont, secondaryFont, imageOptions);
		TextView duration = row.findViewById(R.id.tv_duration);
		duration.setTypeface(secondaryFont);
		duration.setText(activity.formatDuration(track.getDuration() / 1000));
		row.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				if (listener != null)
				{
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

	/**
	 * A song or playlist row: title and subtitle in the given fonts, and the artwork.
	 */
	static View createRow(MainActivity2 activity, View convertView, ViewGroup parent, String title, String subtitle,
			String artwork, Typeface titleFont, Typeface secondaryFont, DisplayImageOptions imageOptions)
	{
		View row = convertView != null ? convertView
				: LayoutInflater.from(activity).inflate(R.layout.item_track, parent, false);
		TextView titleView = row.findViewById(R.id.tv_title);
		TextView subtitleView = row.findViewById(R.id.tv_subtitle);
		titleView.setTypeface(titleFont);
		subtitleView.setTypeface(secondaryFont);
		titleView.setText(title);
		subtitleView.setText(subtitle);
		ImageLoader.getInstance().displayImage(artwork, (ImageView) row.findViewById(R.id.img_track), imageOptions);
		return row;
	}

	/**
	 * A local song's artwork is read from the audio itself, through its media URI.
	 */
	static String artworkOf(Track track)
	{
		return track.hasLocalPath() ? track.getUri().toString() : track.getArtworkUrl();
	}

	/**
	 * A row holding a banner that loads the given request.
	 */
	static View createAdRow(MainActivity2 activity, ViewGroup parent, AdRequest request)
	{
		ViewGroup row = (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.item_ad, parent, false);
		AdView banner = new AdView(activity);
		banner.setAdUnitId(SplashActivity.bannerAdId);
		banner.setAdSize(AdSize.BANNER);
		row.addView(banner);
		banner.loadAd(request);
		return row;
	}
}
