/*
 * Maps a payment DTO to a SberPay payment. It wraps the ids and URL in their model types and
 * converts the purchase type with the shared mapper. A usable payment URL is required; without
 * one, the mapping reports a common payment exception and throws it.
 */
package ru.rustore.sdk.pay.internal

import ru.rustore.sdk.pay.model.InvoiceId
import ru.rustore.sdk.pay.model.PurchaseId
import ru.rustore.sdk.pay.model.RuStorePaymentException
import ru.rustore.sdk.pay.model.Url

internal class SberPayPaymentMapper(private val mapper: PaymentDtoMapper) :
    (PaymentDto) -> SberPayPayment {

    override fun invoke(dto: PaymentDto): SberPayPayment {
        // The ids are wrapped without any checks; only the URL is validated.
        val purchaseId = PurchaseId(dto.purchaseId)
        val invoiceId = InvoiceId(dto.invoiceId)
        // takeIf turns a blank URL such as "  " into null, so a blank URL fails the same way as a
        // missing one.
        val paymentUrl = dto.paymentUrl?.takeIf(String::isNotBlank)
        if (paymentUrl != null) {
            return SberPayPayment(
                paymentUrl = Url(paymentUrl),
                purchaseId = purchaseId,
                invoiceId = invoiceId,
                purchaseType = mapper.purchaseTypeMapper.map(dto.purchaseType)
            )

        }

        // A missing or blank payment URL is reported before failing the mapping
        val payloadException = RuStorePaymentException.RuStorePaymentCommonException(
            message = "The payment URL for sber pay is invalid"
        )
        mapper.crashReporter.report(payloadException)
        throw payloadException
    }
}
