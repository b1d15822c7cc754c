package com.pelretix.instrumentallovesongs.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * The indeterminate round spinner shown while something loads.
 */
public class CircularProgressBar extends ProgressBar
{
	public CircularProgressBar(Context context, AttributeSet attrs)
	{
		super(context, attrs, android.R.attr.progressBarStyle);
		setIndeterminate(true);
	}
}
