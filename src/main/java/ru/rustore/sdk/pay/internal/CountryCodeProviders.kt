package ru.rustore.sdk.pay.internal

internal class CountryCodeProviders(
    private val requestFactory: RequestFactory,
    private val telephonyCountryCodeProvider: TelephonyInfo,
    private val localeCountryCodeProvider: LocaleCountryCodeProvider,
    private val locationCountryCodeProvider: LocationCountryCodeResolver
) {
    companion object {
        /**
         * Enum names in declaration order, comma-joined with no spaces, built once per class load.
         */
        val valueNames: String = PromotionPreview.values()
            .joinToString(separator = ",") { it.name }
    }
}
