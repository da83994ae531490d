/*
 * Backs a captcha check shown during payment by exposing the page URL as state and turning the
 * page's outcomes into analytics events and purchase results. Dependencies are resolved from the
 * pay component singleton when the view model is built. reportError and handleWebError read the
 * active purchase and publish a Failure result, and close publishes a Cancelled result the same
 * way. Success sends only analytics and closes the screen on the main dispatcher. A loaded event
 * is sent once, when the view model is created.
 */
package ru.rustore.sdk.pay.internal

import androidx.lifecycle.ViewModel
import ru.rustore.sdk.pay.model.RuStorePaymentException
import ru.rustore.sdk.pay.model.Url
import ru.rustore.sdk.reactive.core.Dispatchers
import ru.rustore.sdk.reactive.subject.MutableStateSubject
import ru.rustore.sdk.reactive.subject.Subject
import ru.rustore.sdk.reactive.subject.asSubject

internal class PaySheetCaptchaViewModel(securityCheckUrl: Url) : ViewModel() {

    /**
     * Every dependency is looked up through PayComponent.ClientAccessor.getInstance() while the
     * view model is constructed, not passed in.
     */
    private val purchaseResultRepository =
        PayComponent.ClientAccessor.getInstance().purchaseResultRepository()
    /**
     * execute() yields the active purchase or null; reportError and close copy its identifiers
     * into the result they publish.
     */
    private val purchaseStateHolder = PayComponent.ClientAccessor.getInstance().getProductPurchaseUseCase()
    private val logger = PayComponent.ClientAccessor.getInstance().crashReporter()
    private val captchaSettingsLocator =
        PayComponent.ClientAccessor.getInstance().captchaStateFactory()
    private val captchaSettings = PayComponent.ClientAccessor.getInstance().captchaSettings()
    private val analytics =
        PayComponent.ClientAccessor.getInstance().paySheetCaptchaAnalytics()
    private val navigator = PayComponent.ClientAccessor.getInstance().navigator()

    /**
     * Holds one state whose url is the captcha state factory's output for the security-check URL;
     * this class sets it once here and never updates it.
     */
    val state: Subject<PaySheetCaptchaState> = MutableStateSubject(
        PaySheetCaptchaState(
            url = captchaSettingsLocator.create(securityCheckUrl)
        )
    ).asSubject()

    init {
        // Sent once per view model instance, since init runs only on construction.
        analytics.send("paySheetCaptcha.loaded")
    }

    /**
     * Sends a result event with captcha_result "0" and the exception message, or an empty string
     * when the message is null, then reports the exception and publishes a Failure. Every purchase
     * field is read null-safely, so with no active purchase the Failure carries only the cause.
     */
    fun reportError(e: RuStorePaymentException) {
        val errorMessage = e.message
        analytics.send(
            eventName = "paySheetCaptcha.result",
            mapOf(
                "captcha_result" to "0",
                "error_message" to (errorMessage ?: "")
            )
        )
        logger.report(e)

        val activePurchase = purchaseStateHolder.execute()
        purchaseResultRepository.setPurchaseResult(
            PurchaseResult2.PurchaseStatusResult.Failure(
                orderId = activePurchase?.orderId,
                purchaseId = activePurchase?.purchaseId,
                productId = activePurchase?.productId,
                invoiceId = activePurchase?.invoiceId,
                quantity = activePurchase?.purchaseInfo?.quantity,
                purchaseType = activePurchase?.purchaseType,
                sandbox = activePurchase?.sandbox,
                productType = activePurchase?.productType,
                cause = e
            )
        )
    }

    /** The page reports the check passed: back to the screen that asked for it. */
    fun handleSuccessPassing(token: String) {
        // No purchase result is published on success. Navigation is posted to the main dispatcher
        // instead of running in place.
        analytics.send("paySheetCaptcha.result", mapOf("captcha_result" to "1"))
        Dispatchers.main.execute { navigator.closeScreen() }
    }

    /** The user closed the check: the purchase is cancelled. */
    fun close() {
        // Unlike reportError, this passes only purchaseId, purchaseType and productType, sends no
        // analytics and does not close the screen.
        val activePurchase = purchaseStateHolder.execute()
        purchaseResultRepository.setPurchaseResult(
            PurchaseResult2.PurchaseStatusResult.Cancelled(
                activePurchase?.purchaseId,
                activePurchase?.purchaseType,
                activePurchase?.productType,
            )
        )
    }

    /**
     * Wraps the page's message in a common payment exception so web errors take the same
     * analytics, logging and Failure path as reportError.
     */
    fun handleWebError(message: String) {
        reportError(RuStorePaymentException.RuStorePaymentCommonException(message))
    }

    fun onPrivacyPolicyPressed(url: String) {
        // Hands the URL straight to the navigator, with no analytics and no purchase result.
        navigator.openUrl(url)
    }
}
