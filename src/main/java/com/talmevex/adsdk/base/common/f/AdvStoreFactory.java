package com.talmevex.adsdk.base.common.f;

import android.content.Context;

import com.talmevex.adsdk.base.common.AdvertisingIdInfo;
import com.talmevex.adsdk.base.common.utils.ServerClock;

/**
 * A store for obtaining advertising identifier data from Google Play Services devices.
 */
public final class AdvStoreFactory
{
	/**
	 * Reads the advertising identifier data from the device.
	 *
	 * @param context The application context.
	 * @return The advertising identifier data or an empty instance if not available.
	 */
	public static AdvertisingIdInfo getAdIdInfo(Context context)
	{
		// Fifteen units from ServerClock become the bind timeout in milliseconds.
		long timeout = ServerClock.INSTANCE.toMillis(15);
		AdvertisingIdInfo info = ReflectiveAdIdProvider.queryAdvertisingInfo(context);
		if (null == info)
		{
			try
			{
				// The service path throws on the main thread or without the store package; those
				// failures are swallowed so callers always get an instance.
				info = ServiceAdIdProvider.queryService(context, timeout);
			}
			catch (Exception ignored)
			{
			}
		}
		// Callers never receive null; an absent identifier is an instance with two empty strings.
		if (null == info)
			info = new AdvertisingIdInfo("", "");
		return info;
	}
}
