/*
 * Turns a PaymentDto into a Payment.NewCard by wrapping its ids and checkout URL and mapping the
 * purchase type through the shared PaymentDtoMapper's type mapper.
 */
package ru.rustore.sdk.pay.internal

import ru.rustore.sdk.pay.model.InvoiceId
import ru.rustore.sdk.pay.model.PurchaseId
import ru.rustore.sdk.pay.model.RuStorePaymentException
import ru.rustore.sdk.pay.model.Url

internal class PaymentWithNewCardMapper(private val mapper: PaymentDtoMapper) : (PaymentDto) -> Payment.NewCard {
    // от PaymentDtoMapper
    override fun invoke(
        dto: PaymentDto,
    ): Payment.NewCard {
        val purchaseId = PurchaseId(dto.purchaseId)
        val invoiceId = InvoiceId(dto.invoiceId)
        var paymentUrl = dto.paymentUrl
        // A null, empty or whitespace-only URL is first sent to the crash reporter and then
        // thrown, so no NewCard is built without a checkout URL.
        if (paymentUrl.isNullOrBlank()) {
            val error =
                RuStorePaymentException.RuStorePaymentCommonException("The payment URL for new card is invalid")
            mapper.crashReporter.report(error)
            throw error
        }
        return Payment.NewCard(
            checkoutUrl = Url(paymentUrl),
            purchaseId = purchaseId,
            invoiceId = invoiceId,
            purchaseType = mapper.purchaseTypeMapper(dto.purchaseType),
        )
    }
}
