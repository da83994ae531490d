// Stand-in for the Bigo Ads SDK public API (sg.bigo.ads.api): loads plain ads on the main thread and shows them in a Dialog.
package sg.bigo.ads.api

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import kotlin.math.roundToInt

class AdError(val code: Int, val message: String)

/** Bid of a bidding slot; the slot id "name:price" gives a bid at that price, other slots have none. */
class AdBid internal constructor(val price: Double) {
    var result: String? = null
        private set

    fun notifyWin(price: Double, winner: String?) {
        result = "win $price"
    }

    fun notifyLoss(price: Double, winner: String?, reason: Int) {
        result = "loss $price $winner $reason"
    }
}

interface AdLoadListener {
    fun onAdLoaded(ad: Ad)
    fun onError(error: AdError)
}

interface AdInteractionListener {
    fun onAdClicked()
    fun onAdClosed()
    fun onAdError(error: AdError)
    fun onAdImpression()
    fun onAdOpened()
}

interface RewardAdInteractionListener : AdInteractionListener {
    fun onAdRewarded()
}

interface SplashAdInteractionListener : AdInteractionListener {
    fun onAdFinished()
    fun onAdSkipped()
}

class AdSize(val width: Int, val height: Int) {
    companion object {
        @JvmField val BANNER = AdSize(320, 50)
        @JvmField val LEADERBOARD = AdSize(728, 90)
        @JvmField val MEDIUM_RECTANGLE = AdSize(300, 250)

        @JvmStatic
        fun getAdaptiveAdSize(context: Context, width: Int) = AdSize(width, if (width >= 728) 90 else 50)

        @JvmStatic
        fun dp2px(context: Context, dp: Int) = (dp * context.resources.displayMetrics.density).roundToInt()
    }
}

interface Ad {
    val bid: AdBid?
    val creativeId: String
    val isExpired: Boolean
    fun destroy()
}

interface BannerAd : Ad {
    val width: Int
    val height: Int
    fun adView(): View?
    fun setAdInteractionListener(listener: AdInteractionListener?)
}

interface InterstitialAd : Ad {
    fun setAdInteractionListener(listener: AdInteractionListener?)
    fun show(activity: Activity?)
}

interface RewardVideoAd : Ad {
    fun setAdInteractionListener(listener: RewardAdInteractionListener?)
    fun show(activity: Activity?)
}

interface SplashAd : Ad {
    fun setAdInteractionListener(listener: SplashAdInteractionListener?)
    fun show(activity: Activity?)
}

interface NativeAd : Ad {
    enum class CreativeType { IMAGE, VIDEO }

    val title: String?
    val description: String?
    val callToAction: String?
    val warning: String
    val advertiser: String
    val creativeType: CreativeType
    val mediaContentAspectRatio: Float
    fun hasIcon(): Boolean
    fun setAdInteractionListener(listener: AdInteractionListener?)
    fun registerViewForInteraction(
        view: ViewGroup, mediaView: MediaView?, icon: View?, options: AdOptionsView?, clickables: List<View>?
    )
}

class AdOptionsView(context: Context) : FrameLayout(context)

class MediaView(context: Context) : FrameLayout(context)

open class AdRequest internal constructor(val slotId: String, val bid: String?, val sizes: List<AdSize>)

open class RequestBuilder<B : RequestBuilder<B>> {
    internal var slotId = ""
    internal var bid: String? = null
    internal var sizes = listOf<AdSize>()

    @Suppress("UNCHECKED_CAST")
    fun withSlotId(slotId: String): B = apply { this.slotId = slotId } as B

    @Suppress("UNCHECKED_CAST")
    fun withBid(bid: String?): B = apply { this.bid = bid } as B
}

class BannerAdRequest internal constructor(b: Builder) : AdRequest(b.slotId, b.bid, b.sizes) {
    class Builder : RequestBuilder<Builder>() {
        fun withAdSizes(vararg sizes: AdSize) = apply { this.sizes = sizes.toList() }
        fun build() = BannerAdRequest(this)
    }
}

class InterstitialAdRequest internal constructor(b: Builder) : AdRequest(b.slotId, b.bid, b.sizes) {
    class Builder : RequestBuilder<Builder>() {
        fun build() = InterstitialAdRequest(this)
    }
}

class RewardVideoAdRequest internal constructor(b: Builder) : AdRequest(b.slotId, b.bid, b.sizes) {
    class Builder : RequestBuilder<Builder>() {
        fun build() = RewardVideoAdRequest(this)
    }
}

class NativeAdRequest internal constructor(b: Builder) : AdRequest(b.slotId, b.bid, b.sizes) {
    class Builder : RequestBuilder<Builder>() {
        fun build() = NativeAdRequest(this)
    }
}

class SplashAdRequest internal constructor(b: Builder) : AdRequest(b.slotId, b.bid, b.sizes) {
    val appName = b.appName

    class Builder : RequestBuilder<Builder>() {
        internal var appName: String? = null
        fun withAppLogo(logo: Int) = this
        fun withAppName(name: String?) = apply { appName = name }
        fun build() = SplashAdRequest(this)
    }
}

/** Loads on the main thread: an empty slot id fails as invalid (1001), one containing "nofill" fails with no fill (1004). */
abstract class AdLoader<R : AdRequest> internal constructor(private val listener: AdLoadListener?) {
    /**
     * Nothing is fetched: the outcome comes only from the slot id text and is posted to the main
     * thread, while the real SDK requests the ad over the network, so every non-empty slot id
     * without "nofill" loads here.
     */
    fun loadAd(request: R) {
        Handler(Looper.getMainLooper()).post {
            val slot = request.slotId
            when {
                slot.isEmpty() -> listener?.onError(AdError(1001, "Invalid slot id"))
                "nofill" in slot -> listener?.onError(AdError(1004, "No fill"))
                else -> listener?.onAdLoaded(StandInAd(request))
            }
        }
    }

    abstract class Builder<L> {
        internal var listener: AdLoadListener? = null

        @Suppress("UNCHECKED_CAST")
        fun withAdLoadListener(listener: AdLoadListener) = apply { this.listener = listener } as L

        @Suppress("UNCHECKED_CAST")
        fun withExt(ext: String?) = this as L
    }
}

class BannerAdLoader(l: AdLoadListener?) : AdLoader<BannerAdRequest>(l) {
    class Builder : AdLoader.Builder<Builder>() { fun build() = BannerAdLoader(listener) }
}

class InterstitialAdLoader(l: AdLoadListener?) : AdLoader<InterstitialAdRequest>(l) {
    class Builder : AdLoader.Builder<Builder>() { fun build() = InterstitialAdLoader(listener) }
}

class RewardVideoAdLoader(l: AdLoadListener?) : AdLoader<RewardVideoAdRequest>(l) {
    class Builder : AdLoader.Builder<Builder>() { fun build() = RewardVideoAdLoader(listener) }
}

class NativeAdLoader(l: AdLoadListener?) : AdLoader<NativeAdRequest>(l) {
    class Builder : AdLoader.Builder<Builder>() { fun build() = NativeAdLoader(listener) }
}

class SplashAdLoader(l: AdLoadListener?) : AdLoader<SplashAdRequest>(l) {
    class Builder : AdLoader.Builder<Builder>() { fun build() = SplashAdLoader(listener) }
}

/** One plain ad of every format: a text view, or a Dialog over the activity for full screen. */
internal class StandInAd(private val request: AdRequest) : BannerAd, InterstitialAd, RewardVideoAd, SplashAd, NativeAd {
    private var listener: AdInteractionListener? = null
    private var destroyed = false
    override val bid = request.slotId.substringAfter(':', "").toDoubleOrNull()?.let { AdBid(it) }
    override val creativeId = "bigo-" + request.slotId
    override val isExpired get() = destroyed
    override val width get() = request.sizes.firstOrNull()?.width ?: 320
    override val height get() = request.sizes.firstOrNull()?.height ?: 50
    override val title = "Bigo ad"
    override val description = "Bigo stand-in ad"
    override val callToAction = "Open"
    override val warning = ""
    override val advertiser = "Bigo"
    override val creativeType = NativeAd.CreativeType.IMAGE
    override val mediaContentAspectRatio = 16f / 9f

    override fun destroy() {
        destroyed = true
    }

    override fun hasIcon() = true

    override fun adView(): View? = sg.bigo.ads.BigoAdSdk.context?.let { ctx -> TextView(ctx).apply { text = title } }

    override fun setAdInteractionListener(listener: AdInteractionListener?) {
        this.listener = listener
    }

    override fun setAdInteractionListener(listener: RewardAdInteractionListener?) {
        this.listener = listener
    }

    override fun setAdInteractionListener(listener: SplashAdInteractionListener?) {
        this.listener = listener
    }

    /**
     * Unlike the real SDK, which plays the ad's own full-screen creative, this shows one Dialog
     * holding the title text. Every dismissal, including by back press or outside touch, calls
     * onAdRewarded for a reward listener and onAdSkipped for a splash listener, and onAdFinished
     * is never called.
     */
    override fun show(activity: Activity?) {
        if (activity == null) {
            listener?.onAdError(AdError(1012, "No activity to show"))
            return
        }
        val dialog = Dialog(activity)
        dialog.setContentView(TextView(activity).apply {
            text = title
            setOnClickListener { listener?.onAdClicked() }
        })
        dialog.setOnDismissListener {
            (listener as? RewardAdInteractionListener)?.onAdRewarded()
            (listener as? SplashAdInteractionListener)?.onAdSkipped()
            listener?.onAdClosed()
        }
        dialog.show()
        listener?.onAdOpened()
        listener?.onAdImpression()
    }

    override fun registerViewForInteraction(
        view: ViewGroup, mediaView: MediaView?, icon: View?, options: AdOptionsView?, clickables: List<View>?
    ) {
        clickables?.forEach { it.setOnClickListener { listener?.onAdClicked() } }
        listener?.onAdImpression()
    }
}
