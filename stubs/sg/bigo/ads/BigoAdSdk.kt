// Stand-in for the Bigo Ads SDK entry (sg.bigo.ads.BigoAdSdk): initializes at once with any non-empty app id.
package sg.bigo.ads

import android.content.Context

object BigoAdSdk {
    internal var context: Context? = null
        private set

    @JvmStatic
    fun isInitialized() = context != null

    @JvmStatic
    fun getSDKVersionName() = "5.1.0"

    /** Calls back [onInitialized] with null on success, or with the reason it failed. */
    @JvmStatic
    fun initialize(context: Context, appId: String?, onInitialized: (String?) -> Unit) {
        if (appId.isNullOrEmpty()) return onInitialized("App id is empty")
        this.context = context.applicationContext
        onInitialized(null)
    }
}
