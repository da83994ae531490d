package com.talmevex.adsdk.base.common.o;

import android.graphics.Rect;
import android.view.View;

import com.talmevex.adsdk.base.common.utils.AdViewUtils;

/**
 * Check if a view appears to be visible to the user.
 */
public final class ViewVisibility
{
	/**
	 * Tell if a view appears to be visible.
	 * See documentation for {@link android.view.View#getGlobalVisibleRect(Rect)}
	 * for nuances and caveats of using the {@code globalVisibleRect} return value.
	 */
	public static boolean isVisible(View view, Rect globalVisibleRect)
	{
		// A view that is detached, hidden or not yet measured counts as not visible, and the rect
		// is left untouched.
		if (view == null || !AdViewUtils.isViewShown(view) || view.getMeasuredWidth() <= 0 || view.getMeasuredHeight() <= 0)
		{
			return false;
		}
		// False when the view is fully clipped; otherwise the rect is filled in window-root
		// coordinates.
		return view.getGlobalVisibleRect(globalVisibleRect);
	}
}
