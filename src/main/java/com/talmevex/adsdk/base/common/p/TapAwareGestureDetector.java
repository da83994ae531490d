/*
 * Wraps the platform gesture detector so callers can ask two things: whether a touch began within
 * the last three seconds, and whether the latest gesture ended as a single tap. onTouchEvent
 * records the down time and the rounded down and up points, then passes the event to the base
 * detector, which drives TapListener. The tapped flag is cleared on every down and set again only
 * by onSingleTapUp.
 */
package com.talmevex.adsdk.base.common.p;

import android.content.Context;
import android.graphics.Point;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.talmevex.adsdk.base.common.PointPair;

/**
 * A {@link android.view.GestureDetector} wrapper used to track if a user has touched the screen
 */
public final class TapAwareGestureDetector extends GestureDetector
{
	/**
	 * Starts at -1, so before any touch the gap from now is huge and isRecentTap returns false.
	 */
	private long lastTouchTime = -1;
	private PointPair touchPoints = new PointPair();
	public TapListener tapListener;

	public TapAwareGestureDetector(Context context)
	{
		this(context, new TapListener());
	}

	private TapAwareGestureDetector(Context context, TapListener tapListener)
	{
		super(context, tapListener);
		this.tapListener = tapListener;
		// With long-press off, a held finger does not trigger long-press handling.
		setIsLongpressEnabled(false);
	}

	public final boolean isRecentTap()
	{
		final long now = System.currentTimeMillis();
		// Example: a touch at 7,500 ms checked at 10,000 ms gives 2,500, which is within 3000, so
		// true.
		return (now - lastTouchTime) <= 3000;
	}

	@Override
	public final boolean onTouchEvent(MotionEvent ev)
	{
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN)
		{
			tapListener.tapped = false;
			lastTouchTime = System.currentTimeMillis();
			touchPoints.start = new Point(Math.round(ev.getX()), Math.round(ev.getY()));
		} else if (ev.getActionMasked() == MotionEvent.ACTION_UP)
		{
			touchPoints.end = new Point(Math.round(ev.getX()), Math.round(ev.getY()));
		}
		return super.onTouchEvent(ev);
	}

	public static final class TapListener extends GestureDetector.SimpleOnGestureListener
	{
		public boolean tapped = false;

		TapListener()
		{
		}

		@Override
		public final boolean onSingleTapUp(MotionEvent e)
		{
			tapped = true;
			return super.onSingleTapUp(e);
		}
	}
}
