/*
 * Builds the GET request for a purchase's payment extras. The path holds the purchase id and fixed
 * lists of supported payment methods and discount lock reasons. The headers hold the UI theme name
 * and up to three country codes, each uppercased, so ru becomes RU.
 */
package ru.rustore.sdk.pay.internal

import java.util.Locale
import ru.rustore.sdk.pay.model.PurchaseId
import ru.rustore.sdk.pay.model.SdkTheme

internal class GetPurchaseExtrasRequestFactory(
    private val purchaseId: PurchaseId,
    private val theme: SdkTheme,
    private val countryCode: String?,
    private val environment: CountryCodeProviders
) : () -> HttpRequest.Get {

    override fun invoke(): HttpRequest.Get {
        val endpoint = buildString {
            append("api/v3/purchases/")
            append(purchaseId.value)
            append("/payment/extras")
            append("?supportedPaymentMethods=CARD,SBP,CARD_BINDING,SBER_PAY,MOBILE,SBP_BINDING,ERIP")
            append("&supportedDiscountLockReasons=${CountryCodeProviders.valueNames}")
        }

        val headers = buildMap {
            put("Sdk-UI-Theme", theme.name)

            val permissionCode = countryCode
            // This header is added whenever the code is non-null, even if it is blank, unlike the
            // SIM and locale codes.
            permissionCode?.let { put("permission-country-code", permissionCode.uppercase()) }

            val maybeSimCode = environment.telephonyCountryCodeProvider.countryCode
            if (!maybeSimCode.isNullOrBlank()) {
                put("sim-country-code", maybeSimCode.uppercase())
            }

            // The country is empty when the default locale has none, and then the header is left
            // out.
            val locale = Locale.getDefault().country
            if (locale.isNotBlank()) {
                put("locale-country-code", locale.uppercase())
            }
        }

        return HttpRequest.Get(
            urlEndpoint = endpoint,
            headers = headers
        )
    }
}
