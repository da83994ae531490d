/*
 * Caches the IAB consent values that a consent tool writes into SharedPreferences and derives one
 * consent answer from them. As a preference listener, onSharedPreferenceChanged copies each
 * changed IAB key into a field, and readGppSectionIds loads the GPP section id list.
 * resolveGdprConsent first decodes GPP sections through parseGdprSection and falls back to the US
 * privacy string. A GPP answer stays cached until a new GPP string arrives.
 */
package com.velvovik.internal.consent

import android.content.SharedPreferences
import android.util.Base64
import android.util.Log
import com.velvovik.internal.services.AppServices
import com.velvovik.mediation.debug

internal class ConsentData : SharedPreferences.OnSharedPreferenceChangeListener {

    // TCF
    var purposeConsents: String? = null
    var purposeLegitimateInterests: String? = null
    var tcString: String? = null
    var policyVersion = 0
    var cmpSdkVersion = 0
    var cmpSdkId = 0

    var uspString: String? = null

    // GPP
    var gppSectionIds: IntArray? = null
    var gppString: String? = null
    /**
     * Holds only a non-null GPP answer. It is cleared only when the GPP string key changes, not by
     * a null-key reset.
     */
    var cachedGdprConsent: Boolean? = null

    var gdprApplies: Boolean? = null

    fun logDebug(key: String, value: Any?) {
        if (AppServices.isDebugEnabled())
            AppServices.consentManager.debug("(D) $key: $value", Log.VERBOSE)
    }

    /**
     * Returns true, false or null. Example: for "DBABC~AAA~BBB" with ids [2, 7], id 2 reads "AAA"
     * and gets null because it has no bit mapping, then id 7 reads "BBB". If no GPP answer is
     * found, the third character of uspString decides: "1NY-" gives true, "1YN-" gives false, and
     * anything else gives null. That fallback is never cached.
     */
    fun resolveGdprConsent(): Boolean? {
        var result = cachedGdprConsent
        if (result == null) {
            val gppString = gppString
            val sectionIds = gppSectionIds
            if (gppString != null && sectionIds != null && gppString.startsWith("DB")) {
                val sections = gppString.split("~")
                for (i in sectionIds.indices) {
                    // The header comes first, so section i is at index i + 1
                    val section = sections.getOrNull(i + 1) ?: continue
                    // The first non-null answer wins, and later sections are not read.
                    result = parseGdprSection(sectionIds[i], section)
                    if (result != null) {
                        cachedGdprConsent = result
                        break
                    }
                }
            }
        }
        if (result != null) return result
        return when (uspString?.getOrNull(2)) {
            'Y' -> true
            'N' -> false
            else -> null
        }
    }

    /**
     * Chooses a bit per section id, decodes the section as URL-safe Base64, and reads that bit and
     * the next one, most significant bit first. A set first bit gives false. Otherwise a set
     * second bit gives true. Anything else gives null. Example: bit 18 is byte 2 at shift 5, and
     * bit 19 is byte 2 at shift 4.
     */
    private fun parseGdprSection(sectionId: Int, section: String): Boolean? {
        val bitIndex = when (sectionId) {
            7 -> 18
            8, 9, 10, 12, 13, 14, 15, 16, 17, 19, 20, 21, 22, 23 -> 12
            11, 18 -> 14
            else -> return null
        }

        val bytes = try {
            // Any decode exception makes the section yield null.
            Base64.decode(section.replace('-', '+').replace('_', '/'), Base64.NO_WRAP)
        } catch (e: Exception) {
            return null
        }

        var byteIndex = bitIndex / 8
        var shift = 7 - (bitIndex % 8)
        // A byte past the decoded length counts as an unset bit, so short sections never throw.
        val hasConsent = byteIndex < bytes.size && (bytes[byteIndex].toInt() shr shift) and 1 == 1
        if (hasConsent) return false

        byteIndex = (bitIndex + 1) / 8
        shift = 7 - ((bitIndex + 1) % 8)
        val hasLegitimateInterest = byteIndex < bytes.size
                && (bytes[byteIndex].toInt() shr shift) and 1 == 1
        if (hasLegitimateInterest) return true
        return null
    }

    /**
     * Keeps only the integer parts, so "2_7_x" gives [2, 7]. An empty string gives an empty array,
     * and a missing key gives null.
     */
    fun readGppSectionIds(preferences: SharedPreferences) {
        val value = preferences.getString("IABGPP_GppSID", null)
        gppSectionIds = if (value == null) {
            null
        } else {
            logDebug("IABGPP_GppSID", value)
            value.split('_')
                .mapNotNull { it.toIntOrNull() }
                .toIntArray()
        }
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String?) {
        // A null key arrives when the preferences are cleared. The TCF and US privacy fields
        // reset, while the GPP fields and the cache keep their values.
        if (key == null) {
            purposeConsents = null
            purposeLegitimateInterests = null
            tcString = null
            uspString = null
            cmpSdkVersion = 0
            cmpSdkId = 0
            policyVersion = 0
            gdprApplies = null
            return
        }
        if (!key.startsWith("IAB")) return

        when (key) {
            "IABGPP_HDR_GppString" -> {
                val value = sharedPreferences.getString(key, null)
                gppString = value
                cachedGdprConsent = null
                logDebug(key, value)
            }
            "IABGPP_GppSID" -> {
                readGppSectionIds(sharedPreferences)
            }
            "IABTCF_gdprApplies" -> {
                val value = sharedPreferences.getInt(key, -1)
                // The -1 default marks a missing key as null. A stored 1 is true and any other
                // value is false.
                gdprApplies = if (value < 0) null else value == 1
                logDebug(key, gdprApplies)
            }
            "IABTCF_CmpSdkID" -> {
                cmpSdkId = sharedPreferences.getInt(key, 0)
                logDebug(key, cmpSdkId)
            }
            "IABTCF_CmpSdkVersion" -> {
                cmpSdkVersion = sharedPreferences.getInt(key, 0)
                logDebug(key, cmpSdkVersion)
            }
            "IABTCF_PolicyVersion" -> {
                policyVersion = sharedPreferences.getInt(key, 0)
                logDebug(key, policyVersion)
            }
            "IABTCF_PurposeConsents" -> {
                purposeConsents = sharedPreferences.getString(key, null)
                logDebug(key, purposeConsents)
            }
            "IABTCF_PurposeLegitimateInterests" -> {
                purposeLegitimateInterests = sharedPreferences.getString(key, null)
                logDebug(key, purposeLegitimateInterests)
            }
            "IABTCF_TCString" -> {
                tcString = sharedPreferences.getString(key, null)
                logDebug(key, tcString)
            }
            "IABUSPrivacy_String" -> {
                uspString = sharedPreferences.getString(key, null)
                logDebug(key, uspString)
            }
        }
    }

    companion object {
        /**
         * Unlisted ids return "Unknown Id: " followed by the number.
         */
        fun platformName(id: Int): String {
            return when (id) {
                2 -> "SFBX"
                3 -> "Liveramp"
                5 -> "Usercentrics"
                6 -> "Sourcepoint Dialogue"
                7 -> "Didomi"
                10 -> "Quantcast Choices"
                21 -> "Traffective"
                28 -> "Onetrust / Cookiepro"
                31 -> "Consentmanager"
                35 -> "BurdaForward GmbH"
                76 -> "Sibbo"
                90 -> "Commanders Act"
                123 -> "Iubenda"
                171 -> "Viber Media"
                300 -> "Google UMP"
                303 -> "Impala"
                306 -> "mobile.de"
                309 -> "Kleinanzeigen"
                318 -> "Seven.One Entertainment"
                348 -> "Outfit7"
                397 -> "Autoscout24"
                else -> "Unknown Id: $id"
            }
        }
    }
}
