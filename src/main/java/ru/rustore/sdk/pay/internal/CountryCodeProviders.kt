/*
 * Bundles a request factory with telephony, locale and location country-code sources; the
 * companion keeps every BonusesLockReason name joined by commas.
 */
package ru.rustore.sdk.pay.internal

internal class CountryCodeProviders(
    val requestFactory: RequestFactory,
    val telephonyCountryCodeProvider: TelephonyInfo,
    private val localeCountryCodeProvider: LocaleCountryCodeProvider,
    val locationCountryCodeProvider: LocationCountryCodeResolver
) {
    companion object {
        val valueNames: String = BonusesLockReason.values()
            .joinToString(separator = ",") { it.name }
    }
}
