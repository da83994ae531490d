package ru.rustore.sdk.pay.internal

/**
 * Pairs the HTTP gateway with the consent mapper for consent requests.
 */
internal class PspConsentRepository(
    val dataSource: HttpGateway,
    val pspConsentMapper: PspConsentMapper,
)
