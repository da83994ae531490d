package com.talmevex.adsdk.base.common.f;

import android.content.Context;

import com.talmevex.adsdk.base.common.AdvertisingIdInfo;

import java.lang.reflect.Method;

/**
 * A mechanism which uses reflection to extract the advertising identifier.
 */
final class ReflectiveAdIdProvider
{
	/**
	 * Extracts the advertising identifier via reflection.
	 *
	 * @param context The application context.
	 * @return The advertising identifier data if possible, else <code>null</code>.
	 */
	public static AdvertisingIdInfo queryAdvertisingInfo(Context context)
	{
		String advertisingId;
		Boolean limitTracking;
		try
		{
			Class<?> aClass;
			// Reflection avoids a compile-time dependency; a missing class, method or a failed
			// call lands in the catch and yields null.
			aClass = Class.forName("com.google.android.gms.ads.identifier.GoogleAdIdClient");
			Method method = aClass.getMethod("getAdvertisingIdInfo", Context.class);
			Object gai = method.invoke(null, context);
			method = gai.getClass().getMethod("isLimitAdTrackingEnabled");
			limitTracking = (Boolean) method.invoke(gai);
			method = gai.getClass().getMethod("getId");
			advertisingId = (String) method.invoke(gai);
			// A null from either getter means no usable data, and the caller falls back to the
			// service binding.
			if (null == advertisingId || null == limitTracking)
				return null;
		}
		catch (Exception ignored)
		{
			return null;
		}
		// The flag is encoded as the strings "1" or "0" to match the format the settings store
		// supplies.
		return new AdvertisingIdInfo(advertisingId, limitTracking ? "1" : "0");
	}
}
