/*
 * Draws a 0–100 slider as a band across the middle third of the view's height, filled up to the
 * value in the process paint, with a round thumb at the edge of the fill. Every touch event sets
 * the value from the touch x position, but the listener hears of it only when the finger lifts, so
 * a drag repaints at each step without reporting each one.
 */
package com.pelretix.instrumentallovesongs.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A horizontal slider from 0 to 100. The filled part is drawn in the process colour over the
 * background colour; moving it by touch reports the new value to the listener.
 */
public class SliderView extends View
{
	public interface OnValueChangedListener
	{
		void onValueChanged(int value);
	}

	private final Paint processPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private OnValueChangedListener listener;
	private int value;

	public SliderView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		processPaint.setColor(0xFFFF4081);
		backgroundPaint.setColor(0xFFBDBDBD);
	}

	public void setOnValueChangedListener(OnValueChangedListener listener)
	{
		this.listener = listener;
	}

	public void setValue(int value)
	{
		// Clamps to 0..100, so a touch dragged past either edge pins the value at the end instead
		// of drawing past it.
		this.value = Math.max(0, Math.min(100, value));
		invalidate();
	}

	public void setProcessColor(int color)
	{
		processPaint.setColor(color);
		invalidate();
	}

	@Override
	public void setBackgroundColor(int color)
	{
		backgroundPaint.setColor(color);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		float top = getHeight() / 3f;
		float bottom = getHeight() * 2 / 3f;
		float filled = getWidth() * value / 100f;
		canvas.drawRect(0, top, getWidth(), bottom, backgroundPaint);
		canvas.drawRect(0, top, filled, bottom, processPaint);
		canvas.drawCircle(filled, getHeight() / 2f, getHeight() / 2f, processPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Returns before the division by width below while the view has no width yet.
		if (getWidth() <= 0)
		{
			return false;
		}
		// Maps x to a percentage of the width: on a 400 px wide view a touch at x = 100 gives 100
		// * 100 / 400 = 25.
		setValue((int) (event.getX() * 100 / getWidth()));
		if (event.getAction() == MotionEvent.ACTION_UP && listener != null)
		{
			listener.onValueChanged(value);
		}
		return true;
	}
}
