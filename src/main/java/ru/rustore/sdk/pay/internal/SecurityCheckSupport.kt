package ru.rustore.sdk.pay.internal

import android.content.Context
import android.util.TypedValue
import android.webkit.WebResourceRequest
import androidx.annotation.AttrRes
import androidx.annotation.ColorRes
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import java.io.InputStream
import java.security.cert.TrustAnchor
import java.security.cert.X509Certificate
import org.json.JSONObject
import ru.rustore.sdk.core.exception.RuStoreException
import ru.rustore.sdk.pay.model.Url

/** The server answered that a security check must be passed first, on the page at [securityCheckUrl]. */
internal class SecurityCheckRequiredException(val securityCheckUrl: Url) : RuStoreException("Security check required")

/** What the security check screen shows: the captcha page. */
internal data class PaySheetCaptchaState(val url: Url)

/** How the captcha page is shown: in the SDK's theme. */
internal class CaptchaSettings(private val sdkThemeRepository: SdkThemeRepository) {
    /**
     * The theme enum constant's name in lower case.
     */
    val theme: String get() = sdkThemeRepository.getTheme().name.lowercase()
}

/** The captcha page for a security check URL: the same page, in the SDK's theme. */
internal class CaptchaStateFactory(private val settings: CaptchaSettings) {
    fun create(securityCheckUrl: Url): Url {
        val separator = if ('?' in securityCheckUrl.value) '&' else '?'
        return Url("${securityCheckUrl.value}${separator}theme=${settings.theme}")
    }
}

/** The captcha's analytics events, with the parameters every pay sheet event carries. */
internal class PaySheetCaptchaAnalytics(
    private val analyticsSender: AnalyticsSender,
    private val parametersFactory: GeneralAnalyticsParametersFactory,
) {
    fun send(eventName: String, params: Map<String, String> = emptyMap()) {
        // On the right of +, a params key overrides a general parameter of the same name.
        analyticsSender.send(eventName, parametersFactory.create() + params)
    }
}

internal class PaySheetCaptchaViewModelFactory(private val securityCheckUrl: Url) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = PaySheetCaptchaViewModel(securityCheckUrl) as T
}

/** Where a screen's purchase result goes: it ends the pay sheet (on the main thread). */
internal class PurchaseResultRepository(private val navigator: Navigator) {
    fun setPurchaseResult(result: PurchaseResult2) {
        // Navigator calls are made only on the main thread, whichever thread sets the result.
        ru.rustore.sdk.reactive.core.Dispatchers.main.execute {
            navigator.publishResult(result, isUserInteraction = false)
        }
    }
}

/**
 * The captcha page's JavaScript bridge: the page posts JSON messages, `{"type": "success",
 * "token"}`, `{"type": "close"}` or `{"type": "error", "message"}`, to `Android.postMessage`.
 */
internal fun JavascriptBridge(
    onSuccess: (token: String) -> Unit,
    onClose: () -> Unit,
    onError: (message: String) -> Unit,
) = JsMessageBridge { message ->
    val json = JSONObject(message)
    // optString gives "" for a missing key, so a message with no type, or an unknown type, is
    // ignored. A "success" without a token passes "". A message that is not JSON throws
    // JSONException.
    when (json.optString("type")) {
        "success" -> onSuccess(json.optString("token"))
        "close" -> onClose()
        "error" -> onError(json.optString("message"))
    }
}

/** Whether a WebView load error concerns the page itself (not one of its resources). */
internal class WebViewClientHandler {
    fun handleError(request: WebResourceRequest?, pageUrl: String): Boolean =
        request == null || request.isForMainFrame || request.url?.toString() == pageUrl
}

/**
 * The certificates the WebView may trust beyond the system's: the bundled root certificates
 * ([certificatePems], the trust anchors) and the intermediate ones issued by them
 * ([trustedCertificates]).
 */
internal class CertificateChainValidator(reader: RawResourceReader) {
    /**
     * The root certificates are read when the validator is made; the intermediates, the factory
     * and the trust anchors only on first use.
     */
    val certificatePems: List<String> = RawResourceReader.rootCertificateIds.map(reader::readRawResource)

    val certificateFactory = lazy(CertificateFactoryProvider)

    val trustAnchors: Lazy<Set<TrustAnchor>> = lazy(TrustAnchorsFactory(this))

    val trustedCertificates: Lazy<List<X509Certificate>> = lazy {
        // Each intermediate resource is read and parsed the first time this value is read.
        RawResourceReader.subCertificateIds.map { parseCertificate(reader.readRawResource(it).byteInputStream()) }
    }

    fun parseCertificate(input: InputStream): X509Certificate =
        certificateFactory.value.generateCertificate(input) as X509Certificate
}

/** The colour resource a theme attribute points at, or [fallback] when the theme sets none. */
@ColorRes
internal fun Context.resolveColorResId(@AttrRes attr: Int, @ColorRes fallback: Int): Int {
    val value = TypedValue()
    // A zero resourceId means the attribute holds a literal value and no resource, so fallback is
    // returned.
    return if (theme.resolveAttribute(attr, value, true) && value.resourceId != 0) value.resourceId else fallback
}
