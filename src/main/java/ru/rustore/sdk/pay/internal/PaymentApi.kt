/*
 * Builds a payment request lazily. The returned Single calls the request factory with a freshly
 * read device id and the given parameters, and that work runs on the IO dispatcher.
 */
package ru.rustore.sdk.pay.internal

import ru.rustore.sdk.pay.model.PurchaseId
import ru.rustore.sdk.pay.model.SdkTheme
import ru.rustore.sdk.pay.model.Url
import ru.rustore.sdk.reactive.core.Dispatchers
import ru.rustore.sdk.reactive.single.Single
import ru.rustore.sdk.reactive.single.subscribeOn

internal class PaymentApi(
    val requestFactory: RequestFactory,
    val deviceIdProvider: DeviceIdProvider,
) {
    /**
     * Only sessionToken and purchaseId are required. The optional URLs, package name and theme
     * default to null and are forwarded unchanged.
     */
    fun createRequestSingle(
        paymentAppScheme: Url? = null,
        paymentAppHost: Url? = null,
        paymentAppHostTest: Url? = null,
        packageName: String? = null,
        theme: SdkTheme? = null,
        sessionToken: String,
        purchaseId: PurchaseId,
    ): Single<PaymentRequest> {
        // Nothing runs until subscription, and each subscription reads the device id again and
        // builds a new request.
        return Single.from {
            requestFactory.createPaymentRequest(
                deviceId = deviceIdProvider.getDeviceId(),
                paymentAppScheme = paymentAppScheme,
                paymentAppHost = paymentAppHost,
                paymentAppHostTest = paymentAppHostTest,
                packageName = packageName,
                theme = theme,
                sessionToken = sessionToken,
                purchaseId = purchaseId,
            )
        }.subscribeOn(Dispatchers.io)
    }
}
