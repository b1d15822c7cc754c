package com.pelretix.instrumentallovesongs.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A text view whose text is an icon glyph, coloured with setTextColor.
 */
public class MaterialIconView extends AppCompatTextView
{
	public MaterialIconView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setClickable(true);
	}
}
