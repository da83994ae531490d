/*
 * Holds the native-only request options, AdChoices placement and start-muted video, on top of the
 * shared AdRequest2, and feeds loaded native content into the shared load path. attachRequest
 * copies these options from another native request.
 */
package com.velvovik.internal.content.nativead

import com.velvovik.internal.content.AdRequest2
import com.velvovik.mediation.MediationNativeAdContent
import com.velvovik.mediation.core.MediationNativeAdRequest
import com.velvovik.sdk.AdFormat
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.android.CAS

internal open class AdRequestBase(format: AdFormat, casId: String) : AdRequest2(format, casId), MediationNativeAdRequest {

    private var adChoicesPlacementValue: Int = 1
    public final override fun getAdChoicesPlacement(): Int = adChoicesPlacementValue
    public final override fun setAdChoicesPlacement(value: Int) {
        adChoicesPlacementValue = value
    }

    private var videoMuted: Boolean? = null

	/**
	 * While unset (null), this falls back to the global muted-sounds setting, read at each call,
	 * so only an explicit setVideoMuted overrides it.
	 */
	public final override fun isStartVideoMuted(): Boolean = videoMuted ?: CAS.settings.mutedAdSounds

	public final override fun setVideoMuted(muted: Boolean) {
		videoMuted = muted
	}

	public override fun setAdSize(size: AdSize) {
		// Native requests ignore the ad size
	}

	public final override fun onSuccess(ad: MediationNativeAdContent) {
		onAdLoaded(ad, null)
	}

	/**
	 * Options are copied only from another AdRequestBase. A null videoMuted is copied too, which
	 * restores the global fallback.
	 */
	override fun attachRequest(request: AdRequest2) {
		if (request is AdRequestBase) {
			adChoicesPlacement = request.adChoicesPlacement
			videoMuted = request.videoMuted
		}
	}
}
