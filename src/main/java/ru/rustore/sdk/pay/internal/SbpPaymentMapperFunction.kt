/*
 * Turns a PaymentDto into an Sbp result by wrapping the ids and payment URL in their model types
 * and mapping the purchase type through the receiver's mapper. A null or blank URL is first
 * reported to the receiver's crash reporter and then thrown as a common payment exception, so no
 * Sbp is built without a URL.
 */
package ru.rustore.sdk.pay.internal

import ru.rustore.sdk.pay.model.InvoiceId
import ru.rustore.sdk.pay.model.PurchaseId
import ru.rustore.sdk.pay.model.RuStorePaymentException
import ru.rustore.sdk.pay.model.Url

/** Function reference to [PaymentDtoMapper.mapToPaymentWithSbp] */
internal class SbpPaymentMapperFunction(
    private val receiver: PaymentDtoMapper,
) : (PaymentDto) -> Sbp {

    override fun invoke(dto: PaymentDto): Sbp {
        val purchaseId = PurchaseId(dto.purchaseId)
        val invoiceId = InvoiceId(dto.invoiceId)
        val paymentUrl = dto.paymentUrl
        if (paymentUrl.isNullOrBlank()) {
            val cause = RuStorePaymentException.RuStorePaymentCommonException(
                "The payment URL for sbp is invalid"
            )
            receiver.crashReporter.report(cause)
            throw cause
        }
        return Sbp(
            paymentUrl = Url(paymentUrl),
            purchaseId = purchaseId,
            invoiceId = invoiceId,
            purchaseType = receiver.purchaseTypeMapper.map(dto.purchaseType),
        )
    }
}
