package com.talmevex.adsdk.base.common.e;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.talmevex.adsdk.base.common.AdvertisingIdInfo;

/**
 * A store for obtaining advertising identifier data from Amazon devices.
 */
public final class HwStoreFactory
{
	private static final String STORE_PACKAGE = "Amazon";
	private static final String SETTINGS_LAT = "limit_ad_tracking";
	private static final String SETTINGS_AD_ID = "advertising_id";
	
	/**
	 * Reads the advertising identifier data from the device.
	 *
	 * @param context The application context.
	 * @return The advertising identifier data or an empty instance if not available.
	 */
	public static AdvertisingIdInfo readAdId(Context context)
	{
		String advertisingId = "";
		String limitTracking = "";
		// The manufacturer check is case-insensitive; on any other device both fields stay empty
		// strings.
		if (STORE_PACKAGE.equalsIgnoreCase(Build.MANUFACTURER))
		{
			try
			{
				ContentResolver cr = context.getContentResolver();
				// The limit flag is read first, so a missing flag setting skips the identifier
				// read and both values stay empty.
				limitTracking = String.valueOf(Settings.Secure.getInt(cr, SETTINGS_LAT));
				advertisingId = Settings.Secure.getString(cr, SETTINGS_AD_ID);
			}
			catch (Settings.SettingNotFoundException ignored)
			{
			}
		}
		return new AdvertisingIdInfo(advertisingId, limitTracking);
	}
}
