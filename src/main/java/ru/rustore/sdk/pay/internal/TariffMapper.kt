/*
 * Converts tariff offers into display items for the pay screen. Each price value is formatted
 * through the CurrencyFormatter, and each period is carried over unchanged. Offers whose type is
 * not supported are dropped before mapping, so the output can be shorter than the input.
 */
package ru.rustore.sdk.pay.internal

import ru.ok.tracer.lite.crash.report.TracerCrashReportLite

internal class TariffMapper(
    private val currencyFormatter: CurrencyFormatter,
    private val logger: CrashReporter,
) {

    fun mapTariffs(tariffs: ArrayList<TariffOffer>): ArrayList<TariffItem> {
        // For example, [StartOffer, UnknownOffer, PromoOffer] becomes [StartItem, PromoItem].
        val knownTariffs = tariffs.filter { it !is TariffOffer.UnknownOffer }
        return ArrayList(knownTariffs.map {
            when (it) {
                is TariffOffer.StartOffer -> TariffItem.StartItem(
                    currencyFormatter.format(it.price.value),
                    it.period
                )
                is TariffOffer.PromoOffer -> TariffItem.PromoItem(
                    cost = currencyFormatter.format(it.price.value),
                    period = it.period
                )
                is TariffOffer.StandardOffer -> TariffItem.StandardItem(
                    currencyFormatter.format(it.price.value),
                    it.period
                )
                is TariffOffer.UnknownOffer -> {
                    val exception = IllegalStateException(
                        "unsupported tariff type: ${it::class.java.simpleName}"
                    )
                    // The exception goes to the crash reporter before it is thrown, so it is
                    // recorded even if a caller catches it.
                    logger.report(exception)
                    throw exception
                }
            }
        })
    }
}
