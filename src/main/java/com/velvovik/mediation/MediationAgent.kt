package com.velvovik.mediation

import com.velvovik.mediation.core.MediationAdBase
import com.velvovik.mediation.core.MediationAdLoader

/** An ad of an older adapter that loads itself. */
abstract class MediationAgent : MediationAdBase(), MediationAdLoader

/** A banner agent: told when its view is the one shown and when its impression is done. */
abstract class MediationBannerAgent : MediationAgent() {
    /**
     * The default ignores the change. Override it to react when this agent's view is shown or
     * hidden.
     */
    open fun setActiveAd(active: Boolean) {}

    open fun impressionComplete() {}
}
