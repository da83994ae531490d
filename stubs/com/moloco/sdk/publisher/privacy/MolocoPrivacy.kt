// Stand-in for the Moloco SDK: the privacy flags it is given.
package com.moloco.sdk.publisher.privacy

object MolocoPrivacy {
    @Volatile
    var privacySettings = PrivacySettings()
        private set

    @JvmStatic
    fun setPrivacy(settings: PrivacySettings) {
        privacySettings = settings
    }

    class PrivacySettings(
        val isUserConsent: Boolean? = null,
        val isAgeRestrictedUser: Boolean? = null,
        val isDoNotSell: Boolean? = null
    )
}
