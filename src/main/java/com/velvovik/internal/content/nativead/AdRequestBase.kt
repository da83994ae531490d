package com.velvovik.internal.content.nativead

import com.velvovik.internal.content.AdRequest2
import com.velvovik.mediation.MediationNativeAdContent
import com.velvovik.mediation.core.MediationNativeAdRequest
import com.velvovik.sdk.AdFormat
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.android.CAS

internal open class AdRequestBase(format: AdFormat, casId: String) : AdRequest2(format, casId), MediationNativeAdRequest {

    public final override var adChoicesPlacement: Int = 1

    private var videoMuted: Boolean? = null

	/**
	 * An explicit setVideoMuted call wins; otherwise the global CAS setting is read on each
	 * access.
	 */
	public final override val isStartVideoMuted: Boolean
		get() = videoMuted ?: CAS.settings.mutedAdSounds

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
	 * Only native-specific fields are copied, and only from another AdRequestBase; other request
	 * types leave them untouched.
	 */
	override fun copyFrom(request: AdRequest2) {
		if (request is AdRequestBase) {
			adChoicesPlacement = request.adChoicesPlacement
			videoMuted = request.videoMuted
		}
	}
}
