package ru.rustore.sdk.pay.internal

/**
 * Holds the purchase type mapper and crash reporter that the payment mappers reuse.
 */
internal class PaymentDtoMapper(
    val purchaseTypeMapper: PurchaseTypeMapper,
    val crashReporter: CrashReporter
) {
    /** A payment by a saved SBP binding: it has no page; the binding's bank takes it. */
    fun mapToPaymentWithSbpBinding(dto: PaymentDto): SbpBinding = SbpBinding(
        purchaseId = ru.rustore.sdk.pay.model.PurchaseId(dto.purchaseId),
        invoiceId = ru.rustore.sdk.pay.model.InvoiceId(dto.invoiceId),
        purchaseType = purchaseTypeMapper.map(dto.purchaseType),
    )
}
