/*
 * Shows a web security-check page inside a WebView and passes the page's outcomes to
 * PaySheetCaptchaViewModel. The page Url comes from the fragment arguments and is handed to the
 * view model factory. Each view model state emission calls setupWebView. That method adds a
 * JavaScript bridge to the view model, routes privacy-policy links to the view model and reports
 * load errors. It sends SSL errors to a shared handler and then loads the page. WebView state is
 * saved as a nested bundle in onSaveInstanceState and restored after loading, and the state
 * subscription is disposed in onDestroyView.
 */
package ru.rustore.sdk.pay.internal

import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import ru.rustore.sdk.pay.R
import ru.rustore.sdk.pay.model.RuStorePaymentException.RuStorePaymentCommonException
import ru.rustore.sdk.pay.model.Url
import ru.rustore.sdk.reactive.core.Disposable
import ru.rustore.sdk.reactive.observable.subscribe

internal class SecurityCheckFragment() : Fragment(R.layout.sdk_pay_security_check_fragment) {
    /**
     * Built lazily on first access. Arguments missing makes requireArguments throw, and a missing
     * or non-Url entry makes requireNotNull throw, so the fragment must be created with a Url
     * under KEY_SECURITY_CHECK_URL.
     */
    private val viewModel: PaySheetCaptchaViewModel by viewModels(
        factoryProducer = {
            val arguments = this@SecurityCheckFragment.requireArguments()
            val securityCheckUrl = requireNotNull(
                if (Build.VERSION.SDK_INT >= 33) {
                    // API 33 and above use the typed overload; older releases use the untyped one
                    // with a safe cast, so a value of another type becomes null and fails
                    // requireNotNull.
                    arguments.getSerializable(KEY_SECURITY_CHECK_URL, Url::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    arguments.getSerializable(KEY_SECURITY_CHECK_URL) as? Url
                }
            )
            PaySheetCaptchaViewModelFactory(securityCheckUrl)
        }
    )
    /**
     * Set in onViewCreated; while it is null the apply block in setupWebView and the saveState
     * call do nothing.
     */
    private var webView: WebView? = null
    /**
     * Kept so onDestroyView can stop state updates once the view is gone.
     */
    private var securityCheckSubscription: Disposable? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        webView = view.findViewById(R.id.sdk_pay_security_check_web_view)

        // Every emission reruns setupWebView with the savedInstanceState received at view
        // creation, so the WebView is configured and loaded again for each new state.
        securityCheckSubscription = viewModel.state
            .observe()
            .subscribe {
                setupWebView(it.url, savedInstanceState)
            }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // A fresh bundle is always stored under KEY_WEB_VIEW_STATE, and it stays empty when there
        // is no WebView.
        val bundle = Bundle()
        webView?.saveState(bundle)
        outState.putBundle(KEY_WEB_VIEW_STATE, bundle)
    }

    private fun setupWebView(url: Url, bundle: Bundle?) {
        webView?.apply {
            // The color comes from the theme attribute via resolveColorResId, with the light
            // surface color passed as its fallback argument.
            setBackgroundColor(
                requireContext().getColor(
                    requireContext().resolveColorResId(
                        R.attr.sdk_pay_surface_primary,
                        R.color.sdk_pay_surface_primary_light
                    )
                )
            )

            // Scripts on the page reach the bridge under JAVASCRIPT_INTERFACE_NAME and can trigger
            // success, close or web-error handling in the view model.
            addJavascriptInterface(
                JavascriptBridge(
                    viewModel::handleSuccessPassing,
                    viewModel::close,
                    viewModel::handleWebError
                ),
                JAVASCRIPT_INTERFACE_NAME
            )

            webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                    // A null request URL is reported to the view model and then falls through to
                    // default handling.
                    val requestUrl = request?.url?.toString()
                    if (requestUrl != null) {
                        // The first policy URL matches as a substring, so extra query text still
                        // matches; the alternate one must match exactly.
                        if (requestUrl.contains(PRIVACY_POLICY_URL) ||
                            requestUrl == PRIVACY_POLICY_URL_ALT
                        ) {
                            viewModel.onPrivacyPolicyPressed(requestUrl)
                        }
                    } else {
                        viewModel.reportError(RuStorePaymentCommonException("Request url is null."))
                    }
                    // Returning true keeps the WebView from loading the policy link and leaves the
                    // check page on screen. Any other URL, such as the alternate one with an added
                    // parameter, goes to default loading.
                    if (requestUrl != null && requestUrl.contains(PRIVACY_POLICY_URL)
                        ||
                        requestUrl == PRIVACY_POLICY_URL_ALT
                    ) {
                        return true
                    }

                    return super.shouldOverrideUrlLoading(view, request)
                }

                override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                    // The shared handler gets the request and the check-page URL, and the error is
                    // reported only when handleError returns true.
                    val webViewClientHandler = PayComponent.getInstance().webViewClientHandler.value

                    val urlString = url.value
                    if (webViewClientHandler.handleError(request, urlString)) {
                        viewModel.reportError(
                            RuStorePaymentCommonException(
                                "Error description: ${error?.description}. " +
                                    "Error code: ${error?.errorCode}"
                            )
                        )
                    }
                }

                // A null handler is ignored; otherwise the decision to proceed or cancel belongs
                // to the shared sslErrorHandler.
                override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
                    if (handler != null) {
                        val handlerFactory = PayComponent.getInstance().sslErrorHandler.value
                        handlerFactory.handleSslError(handler, error)
                    }
                }
            }

            // The page scripts and the bridge calls need JavaScript.
            settings.javaScriptEnabled = true

            // Keeps the parent from taking over touches so the page can scroll inside it
            setOnTouchListener { view, event ->
                when (event.action) {
                    // Returning false lets the WebView still handle the event itself.
                    MotionEvent.ACTION_DOWN,
                    MotionEvent.ACTION_MOVE -> {
                        view.parent.requestDisallowInterceptTouchEvent(true)
                        false
                    }

                    MotionEvent.ACTION_UP -> {
                        view.parent.requestDisallowInterceptTouchEvent(false)
                        false
                    }

                    else -> false
                }
            }

            loadUrl(url.value)
        }

        // savedInstanceState is the bundle filled in onSaveInstanceState, so the WebView state is
        // read back from its nested KEY_WEB_VIEW_STATE bundle after loadUrl.
        if (bundle != null) {
            bundle.getBundle(KEY_WEB_VIEW_STATE)?.let {
                webView?.restoreState(it)
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        securityCheckSubscription?.dispose()
    }

    companion object {
        private const val KEY_SECURITY_CHECK_URL = "securityCheckUrl"
        private const val KEY_WEB_VIEW_STATE = "webViewState"
        private const val JAVASCRIPT_INTERFACE_NAME = "Android"
        private const val PRIVACY_POLICY_URL = "https://vk.ru/legal/vkid_captcha_privacy?desktop=1"
        private const val PRIVACY_POLICY_URL_ALT = "https://id.vk.ru/about/faq/users/account_problem/24022?desktop=1"
    }
}
