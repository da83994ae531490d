package com.velvovik.mediation

import com.cleversolutions.ads.AdSize
import com.velvovik.mediation.core.MediationAdapterBase

/**
 * An adapter of the older form: it prepares each unit's settings before init, may refuse init
 * with an error, and makes agents for banner, interstitial and rewarded units and bid requests.
 */
abstract class MediationAdapter : MediationAdapterBase() {
    /** An error that stops init, or null. */
    open val verifyError: String? get() = null

    /**
     * Runs for each unit before init. The default leaves the unit's settings as they came.
     */
    open fun prepareSettings(info: MediationInfo) {}

    /**
     * The default does nothing when init outlasts its time.
     */
    open fun onInitializeTimeout() {}

    /**
     * Only networks that serve banners override this. The default throws NotImplementedError.
     */
    open fun initBanner(info: MediationInfo, size: AdSize): MediationBannerAgent {
        throw NotImplementedError()
    }

    open fun initInterstitial(info: MediationInfo): MediationAgent {
        throw NotImplementedError()
    }

    open fun initRewarded(info: MediationInfo): MediationAgent {
        throw NotImplementedError()
    }

    /** A bid request for the format flags, or null when the network doesn't bid for it. */
    open fun initBidding(flags: Int, info: MediationInfo, size: AdSize?): com.velvovik.mediation.bidding.BiddingUnit? = null
}
