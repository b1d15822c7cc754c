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
import com.pelretix.instrumentallovesongs.BaseActivity;
import com.pelretix.instrumentallovesongs.R;
import com.pelretix.instrumentallovesongs.SplashActivity;
import com.pelretix.instrumentallovesongs.media.Track;

import java.util.ArrayList;

/**
 * Base of the song and playlist adapters: rows with a title, a subtitle and artwork in the given
 * fonts and image options, and a banner row for each item that is an ad slot.
 */
public abstract class RowAdapter<T> extends BaseAdapter
{
	protected final BaseActivity activity;
	private final ArrayList<T> items;
	protected final Typeface titleFont;
	protected final Typeface secondaryFont;
	private final DisplayImageOptions imageOptions;

	RowAdapter(BaseActivity activity, ArrayList<T> items, Typeface titleFont, Typeface secondaryFont,
			DisplayImageOptions imageOptions)
	{
		this.activity = activity;
		this.items = items;
		this.titleFont = titleFont;
		this.secondaryFont = secondaryFont;
		this.imageOptions = imageOptions;
	}

	abstract boolean isAdSlot(T item);

	@Override
	public int getCount()
	{
		return items.size();
	}

	@Override
	public T getItem(int position)
	{
		return items.get(position);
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
		return isAdSlot(getItem(position)) ? 1 : 0;
	}

	View createRow(View convertView, ViewGroup parent, String title, String subtitle, String artwork)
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
	View createAdRow(ViewGroup parent, AdRequest request)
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
