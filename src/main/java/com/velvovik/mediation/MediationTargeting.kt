/*
 * Declares read-only targeting and request data that mediation code can query: user and device
 * identifiers, app and store details, network addresses, tracking status codes and block lists.
 */
package com.velvovik.mediation

interface MediationTargeting {

    val userId: String

    val carrierName: String

    val countryIso3: String

    val appName: String

    val appVersion: String

    val appStoreUrl: String

    val appStorePackage: String

    val appStoreCategory: String

    val appVersionCode: Long

    val deviceUserAgent: String

    val deviceIdMD5: String

    val advertId: String

    val appSetId: String

    val ipV4: String

    val ipV6: String

    val deviceType: Int

    val advertIdTracking: Int

    /**
     * Kept for existing readers; advertIdTracking replaces it and uses different status codes.
     */
    @Deprecated("Renamed to advertIdTracking with new status codes")
    val advertLimitTracking: Int

    val secureRequest: Int

    val blockedAdApps: Set<String>

    val blockedIABCategory: Set<String>

    val blockedAdDomain: Set<String>

}
