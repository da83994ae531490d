package ru.rustore.sdk.pay.internal

/**
 * Holds the purchase type mapper and crash reporter that the payment mappers reuse.
 */
internal class PaymentDtoMapper(
    val purchaseTypeMapper: PurchaseTypeMapper,
    val crashReporter: CrashReporter
)
