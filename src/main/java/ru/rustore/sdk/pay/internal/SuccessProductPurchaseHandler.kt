/*
 * Handles a loaded subscription purchase together with its payment extras: it builds the payment
 * sheet content, emits it to the view model's content sink, and sends two analytics events.
 * Purchase info that is not subscription details is reported as an invalid active purchase, to the
 * crash reporter and to the view model's error path, and no content is emitted.
 */
package ru.rustore.sdk.pay.internal

import ru.rustore.sdk.pay.model.RuStorePaymentException

internal class SuccessProductPurchaseHandler(
    private val processor: PurchaseCreationViewModel
) : Function1<Pair<PaymentExtras, ProductPurchase>, Unit> {

    override fun invoke(value: Pair<PaymentExtras, ProductPurchase>) {
        val (extras, productPurchase) = value
        // Preselects the last used method; with none, the first listed method, or null when the
        // list is empty. This fallback is chosen before unsupported methods are filtered out.
        val savedMethod =
            extras.lastUsedPaymentMethod
                ?: extras.paymentMethods.firstOrNull()
        val purchaseInfo = productPurchase.purchaseInfo

        if (purchaseInfo is ProductInfo.SubscriptionDetails) {
            // Example: extras with card A, unsupported U and SBP B, last used B, give two items, A
            // unselected and B selected.
            val paymentMethods = extras.paymentMethods
                .filter { it !is PaymentMethod.UnsupportedMethod }
                .map { method ->
                    PaymentMethodItem(
                        method = method,
                        isSelected = method == savedMethod,
                        hasExpandedDescription = false
                    )
                }

            // Emitted before any analytics call, so the sheet content is already sent if sending
            // an event fails.
            processor.contentSink.emit(
                PaymentSheetContent.Content(
                    productPurchase = productPurchase,
                    methods = paymentMethods,
                    activePayMethod = savedMethod,
                    productImageUrl = productPurchase.purchaseInfo.icon.value,
                    productTitle = productPurchase.purchaseInfo.title.value
                )
            )

            // The same product type, invoice id and purchase id tag both events below.
            val productType =
                AnalyticsMapper.mapProductType(productPurchase.productType)
            processor.analyticsDependencies.analyticsSender.send(
                eventName = "PaySheetLoaded",
                params = buildMap {
                    putAll(processor.analyticsDependencies.generalAnalyticsParametersFactory.create())
                    addParams(
                        this,
                        "rustore_payment",
                        productType.value,
                        productPurchase.invoiceId,
                        "invoiceId"
                    )
                    put("purchaseId", productPurchase.purchaseId.value)
                }
            )

            processor.analyticsDependencies.analyticsSender.send(
                eventName = "PaySheetPaymentAvailableMethods",
                params = buildMap {
                    putAll(processor.analyticsDependencies.generalAnalyticsParametersFactory.create())
                    addParams(
                        this,
                        "rustore_payment",
                        productType.value,
                        productPurchase.invoiceId,
                        "invoiceId"
                    )
                    put(
                        "purchaseId",
                        productPurchase.purchaseId.value
                    )
                    // Duplicate methods are collapsed by toSet before formatting; joinToString
                    // uses its default comma-and-space separator.
                    put(
                        "paymentMethods",
                        paymentMethods.map { it.method }.toSet().joinToString { method ->
                            PaymentMethodFormatter.format(method)
                        }
                    )

                    val bankNames = paymentMethods
                        .filter { it.method is PaymentMethod.SbpBinding }
                        .map { SbpBindingNameFormatter.format(it.method) }
                        .joinToString()
                    // The key is left out when there are no SBP bindings, since the joined string
                    // is then empty.
                    if (!bankNames.isBlank())
                        put(
                            "sbp_saved_bank_names",
                            bankNames
                        )
                }
            )
        } else {
            // The message names the runtime class of the unexpected purchase info.
            val message = "Invalid purchase info type for subscription update: ${purchaseInfo::class.java.name}"
            val exception = RuStorePaymentException.RuStorePayInvalidActivePurchase(message)
            processor.crashReporter.reportError(exception)
            processor.reportError(exception)
        }
    }
}
