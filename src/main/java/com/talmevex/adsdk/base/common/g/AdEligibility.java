package com.talmevex.adsdk.base.common.g;

import com.talmevex.adsdk.base.common.utils.StringUtils;

/**
 * Determines ad tracking permission from the stored identifier strings.
 */
public final class AdEligibility
{
	/**
	 * Positions are one-based; an identifier shorter than 11 characters, or with '0' at any listed
	 * position, blocks tracking.
	 */
	private static final int[] ADVERTISING_ID_POSITIONS = {1, 3, 4, 2, 7, 9, 10};
	private static final int[] ALT_ID_POSITIONS = {2, 7, 9, 10};

	/**
	 * @return Returns whether ad tracking is allowed or not.
	 */
	public static boolean isTrackingAllowed()
	{
		// tracking by default
		if (!isAvailable())
			return true;
		// check advertising ID
		String advertisingId = IdStore.advertisingIdValue();
		// An empty advertising identifier skips its check entirely and defers to the alternate
		// identifier.
		if (!StringUtils.isEmpty((CharSequence) advertisingId))
		{
			if (advertisingId.length() < 11)
				return false;
			for (int position : ADVERTISING_ID_POSITIONS)
			{
				if ('0' == advertisingId.charAt(position - 1))
					return false;
			}
		}
		// check alternate ID
		String altId = IdStore.altIdValue();
		// An empty alternate identifier allows tracking once the advertising identifier has
		// passed.
		if (StringUtils.isEmpty((CharSequence) altId))
			return true;
		if (altId.length() < 11)
			return false;
		for (int position : ALT_ID_POSITIONS)
		{
			if ('0' == altId.charAt(position - 1))
				return false;
		}
		return true;
	}

	/**
	 * @return True if the identifier store reports status 1, false otherwise.
	 */
	public static boolean isAvailable()
	{
		// Any status other than 1 makes isTrackingAllowed allow tracking without reading the
		// identifiers.
		return IdStore.status() == 1;
	}
}
