// Stand-in for the InMobi SDK (com.inmobi.sdk): start with an account id, and bidding tokens.
package com.inmobi.sdk

import android.content.Context

object InMobiSdk {
    private var context: Context? = null

    @JvmStatic
    fun getVersion() = "10.8.0"

    @JvmStatic
    fun isSDKInitialized() = context != null

    /** Calls back with null on success, or with the reason: an empty account id fails. */
    @JvmStatic
    fun init(context: Context, accountId: String?, onComplete: (Error?) -> Unit) {
        if (accountId.isNullOrEmpty()) return onComplete(Error("Account id is empty"))
        this.context = context.applicationContext
        onComplete(null)
    }

    /** A token carrying the extras given; null before the SDK is started. */
    @JvmStatic
    fun getToken(extras: Map<String, String>?, keywords: String?): String? =
        if (isSDKInitialized()) "inmobi-" + extras.orEmpty().entries.sortedBy { it.key }.joinToString("&") else null
}
