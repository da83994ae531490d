/*
 * Loads payment extras for a purchase as a lazy Single chain. It first looks up the location
 * country code on the io dispatcher, then builds, sends and maps the extras request. In the last
 * step it filters the payment methods, stores the result in shared repositories and emits the
 * adjusted extras.
 */
package ru.rustore.sdk.pay.internal

import ru.rustore.sdk.pay.model.PackageName
import ru.rustore.sdk.pay.model.PurchaseId
import ru.rustore.sdk.reactive.core.Dispatchers
import ru.rustore.sdk.reactive.single.Single
import ru.rustore.sdk.reactive.single.flatMap
import ru.rustore.sdk.reactive.single.map
import ru.rustore.sdk.reactive.single.onErrorReturn
import ru.rustore.sdk.reactive.single.subscribeOn

internal class PurchaseRepository2(
    private val paymentExtrasRepository: PaymentExtrasRepository,
    private val discountRepository: DiscountRepository,
    private val paymentMethodsRepository: PaymentMethodsRepository,
    private val lastUsedPaymentMethodRepository: LastUsedPaymentMethodRepository,
    private val appInstallationStatusRepository: AppInstallationStatusRepository,
    private val sdkThemeRepository: SdkThemeRepository,
) {

    fun loadPaymentExtras(purchaseId: PurchaseId): Single<PaymentExtras> {
        val theme = sdkThemeRepository.theme
        val responseParser = paymentExtrasRepository.responseParser
        val countryCodeProviders = responseParser.countryCodeProviders
        val locationCountryCodeProvider: LocationCountryCodeProvider =
            countryCodeProviders.locationCountryCodeProvider
        // Only a failure in the location lookup is replaced by ErrorFallback; errors in later
        // steps reach the subscriber.
        return Single.from(LocationCountryCodeRequest(locationCountryCodeProvider))
            .subscribeOn(Dispatchers.io)
            .flatMap(LocationCountryCodeMapper(locationCountryCodeProvider))
            .onErrorReturn(ErrorFallback)
            .flatMap(PaymentExtrasLoader(countryCodeProviders, purchaseId, theme))
            .flatMap(RequestFactoryMapper(countryCodeProviders.requestFactory))
            .map(PaymentMethodsMapper(responseParser))
            .map(PaymentExtrasMapper2(paymentExtrasRepository.mapper))
            .map { extras ->
                extras.discount?.let { discountRepository.discountStore.emit(it) }
                // Installation is checked on every load, so installing or removing the app changes
                // the next result.
                val isSberInstalled = appInstallationStatusRepository.source.isPackageInstalled(
                    packageName = PackageName("ru.sberbankmobile")
                ).isPackageInstalled
                // Loan is offered only when the SberBank app is installed
                val paymentMethods = if (PaymentMethod.Loan in extras.paymentMethods && !isSberInstalled) {
                    // Example: Loan plus one other method, with the app absent, leaves only the
                    // other method.
                    extras.paymentMethods - PaymentMethod.Loan
                } else {
                    extras.paymentMethods
                }
                paymentMethodsRepository.paymentMethods = paymentMethods
                // If filtering removed the last used method, it becomes null, so it never names a
                // method missing from the stored list.
                val lastUsed = extras.lastUsedPaymentMethod
                    ?.takeIf { it in paymentMethods }
                lastUsedPaymentMethodRepository.lastUsedPaymentMethod = lastUsed
                // The stored field and the flow both get the same filtered value.
                lastUsedPaymentMethodRepository.lastUsedFlow.emit(lastUsed)
                // The emitted and returned extras carry the filtered list, not the one from the
                // response.
                extras.copy(
                    paymentMethods = paymentMethods,
                    lastUsedPaymentMethod = lastUsed,
                ).also(paymentExtrasRepository.paymentExtrasFlow::emit)
            }
    }
}
