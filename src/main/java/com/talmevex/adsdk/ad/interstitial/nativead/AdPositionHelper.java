/*
 * Reads a native ad's slot position, and falls back to 0 when the ad is not a NativeAdImpl.
 */
package com.talmevex.adsdk.ad.interstitial.nativead;

import com.talmevex.adsdk.api.nativead.NativeAd;
import com.talmevex.adsdk.ad.nativead.NativeAdImpl;

public final class AdPositionHelper {

	public static int getPosition(NativeAd nativeAd) {
		Integer position = findPosition(nativeAd);
		return position != null ? position : 0;
	}

	private static Integer findPosition(NativeAd nativeAd) {
		if (nativeAd instanceof NativeAdImpl) {
			NativeAdImpl impl = (NativeAdImpl) nativeAd;
			// An ad that uses its default position yields null here, so getPosition returns 0 for
			// it.
			Integer position = impl.usesDefaultPosition() ? null : impl.position;
			if (position != null) {
				return position;
			}
		}
		return null;
	}

}
