/*
 * Sends a consent setting to the server and maps the reply into a consent status through the held
 * mapper. The request always targets the production base URL. Its body is built by
 * PspBindingRequest from agreement dependencies over the same data source.
 */
package ru.rustore.sdk.pay.internal

import ru.rustore.sdk.reactive.single.Single
import ru.rustore.sdk.reactive.single.map

internal class PspConsentRepository(
    val dataSource: PaymentSessionInteractor,
    val pspConsentMapper: PspConsentMapper,
) {
    /** Sets the consent on the server (`PUT v1/monetization/api/agreement/PSP_BINDING`). */
    fun updateConsent(enabled: Boolean): Single<ConsentStatus> =
        dataSource.request(
            FallbackHostProvider.PRODUCTION_BASE_URL,
            PspBindingRequest(AgreementDependencies(dataSource), enabled).invoke(),
        ).map(pspConsentMapper)
}
