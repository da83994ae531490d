/*
 * A Runnable that hands its stored bitmap to its stored ValueCallback, so the delivery happens on
 * whatever thread runs it.
 */
package com.talmevex.adsdk.base.common.utils;

import android.graphics.Bitmap;
import android.webkit.ValueCallback;

final class BitmapCallbackTask implements Runnable
{
	final ValueCallback callback;
	final Bitmap bitmap;

	BitmapCallbackTask(ValueCallback callback, Bitmap bitmap)
	{
		this.callback = callback;
		this.bitmap = bitmap;
	}
	@Override
	public final void run()
	{
		callback.onReceiveValue(bitmap);
	}
}
