/*
 * Builds reflective fakes of the mediation core's interfaces so adapters can run without the real
 * core. fake wraps java.lang.reflect.Proxy: the answer lambda handles the methods it names, and
 * everything else falls back to a default for the return type. Req is the request an adapter
 * receives: it answers getters from its constructor values and records onSuccess, onFailure,
 * loadAdContent and setParameter in its own fields. Events is the listener of a shown ad and keeps
 * the names of its on-prefixed callbacks.
 */
package com.velvovik.adapters

import android.app.Activity
import android.app.Application
import android.widget.FrameLayout
import org.robolectric.RuntimeEnvironment
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdSize
import com.velvovik.mediation.ContextService
import com.velvovik.mediation.MediationTargeting
import com.velvovik.mediation.MediationUserPrivacy
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.*
import com.velvovik.sdk.AdFormat
import java.lang.reflect.Method
import java.lang.reflect.Proxy

/** Answers an interface's calls with [answer], else the return type's empty value. */
@Suppress("UNCHECKED_CAST")
fun <T> fake(vararg types: Class<*>, answer: (Method, Array<Any?>) -> Any? = { _, _ -> Unit }): T =
    Proxy.newProxyInstance(types[0].classLoader, types) { _, m, a ->
        val args = a ?: arrayOf()
        // An answer of either Unit or null falls through to the type default, so a handler cannot
        // make a boolean method return anything but false by answering null.
        answer(m, args).takeIf { it != Unit } ?: when (m.returnType) {
            java.lang.Boolean.TYPE -> false
            Integer.TYPE, java.lang.Long.TYPE -> 0
            java.lang.Double.TYPE -> 0.0
            java.lang.Float.TYPE -> 0f
            // String getters default to empty, except getBidResponse. A Req built without a bid
            // answers null, which falls through to here, and this case keeps it null.
            String::class.java -> if (m.name == "getBidResponse") null else ""
            else -> null
        }
    } as T

/** A request of the mediation as an adapter sees it, recording what the adapter answers. */
class Req(
    val format: AdFormat, val unitId: String, val bid: String? = null, bidding: Boolean = false,
    val activity: Activity? = null
) {
    val app: Application = RuntimeEnvironment.getApplication()
    /**
     * onSuccess stores its first argument here, or true when it is called with none.
     */
    var result: Any? = null
    var error: AdError? = null
    /**
     * Counts loadAdContent calls.
     */
    var contentLoads = 0
    /**
     * Holds the values for getParameter and getStrParameter and is written by setParameter.
     */
    val params = HashMap<String, Any?>()

    /**
     * One proxy implements every request interface, and the bid request too only when bidding is
     * set, so a cast to any of them succeeds. forBannerAd, forScreenAd and forNativeAd return this
     * same proxy, and getIntParameter returns the default passed as its second argument.
     */
    val proxy: MediationAdUnitRequest = fake(
        *(listOf(MediationBannerAdRequest::class.java, MediationInterstitialAdRequest::class.java,
            MediationRewardedAdRequest::class.java, MediationAppOpenAdRequest::class.java,
            MediationNativeAdRequest::class.java, MediationAdSignalRequest::class.java,
            MediationInitAdRequest::class.java, MediationAdContentRequest::class.java) +
            if (bidding) listOf(MediationAdBidRequest::class.java) else listOf()).toTypedArray()
    ) { m, a ->
        when (m.name) {
            "getFormat" -> format
            "getUnitId", "getAppID", "requireAppID" -> unitId
            "getBidResponse" -> bid
            "getContext" -> app
            "getUiContext", "requireUIContext" -> activity
            "getAdSize" -> AdSize.BANNER
            "createAdLayout", "createAdaptiveAdLayout" -> FrameLayout.LayoutParams(-1, -2)
            "forBannerAd", "forScreenAd", "forNativeAd" -> proxy
            "getPrivacy" -> fake<MediationUserPrivacy>(MediationUserPrivacy::class.java)
            "getTargeting" -> fake<MediationTargeting>(MediationTargeting::class.java)
            "getParameter" -> params[a[0]]
            "getStrParameter" -> params[a[0]]?.toString()
            "getIntParameter" -> a[1]
            "setParameter" -> params[a[0] as String] = a[1]
            "isStartVideoMuted" -> true
            "onSuccess" -> result = a.firstOrNull() ?: true
            "onFailure" -> error = a[0] as AdError
            "loadAdContent" -> contentLoads++
            else -> Unit
        }
    }

    /**
     * With a reified T the cast is checked, so a result of the wrong type throws here.
     */
    inline fun <reified T> loaded(): T = result as T
}

/** The mediation's listener of a shown ad: records the events' names. */
class Events(activity: Activity?) {
    /**
     * Names of the listener's on-prefixed calls, in call order.
     */
    val seen = ArrayList<String>()
    /**
     * getContextService answers a ContextService whose getActivityOrNull gives the constructor's
     * activity; every other call on it gets the type defaults.
     */
    val proxy: MediationAdListener = fake(MediationAdListener::class.java) { m, a ->
        when (m.name) {
            "getContextService" -> fake<ContextService>(ContextService::class.java) { cm, _ ->
                if (cm.name == "getActivityOrNull") activity else Unit
            }
            "requireUIContext" -> activity
            "getLogTag" -> "test"
            else -> if (m.name.startsWith("on")) seen.add(m.name).let { Unit } else Unit
        }
    }
}
