/*
 * Converts a payment DTO into a SavedCard, wrapping the ids and URL in model types and mapping the
 * purchase type through the injected mapper. A blank payment URL is reported to the crash reporter
 * and thrown as a payment exception before the SavedCard is built.
 */
package ru.rustore.sdk.pay.internal

import ru.rustore.sdk.pay.model.InvoiceId
import ru.rustore.sdk.pay.model.PurchaseId
import ru.rustore.sdk.pay.model.RuStorePaymentException
import ru.rustore.sdk.pay.model.Url

internal class SavedCardMapperFunction(private val mapper: PaymentDtoMapper) :
    (PaymentDto) -> SavedCard {

    override fun invoke(dto: PaymentDto): SavedCard {
        val purchaseId = PurchaseId(dto.purchaseId)
        val invoiceId = InvoiceId(dto.invoiceId)
        val paymentUrl = dto.paymentUrl
        // A missing URL is allowed, a blank one is not
        if (paymentUrl != null && paymentUrl.isBlank()) {
            val exception =
                RuStorePaymentException.RuStorePaymentCommonException("The payment URL for saved card is invalid")
            mapper.crashReporter.report(exception)
            throw exception
        }
        // Example: a null URL gives a null paymentUrl, a URL of only spaces has already thrown
        // above, and any other string is wrapped unchanged.
        return SavedCard(
            paymentUrl = dto.paymentUrl?.let { url -> Url(url) },
            purchaseId = purchaseId,
            invoiceId = invoiceId,
            purchaseType = mapper.purchaseTypeMapper.map(dto.purchaseType),
        )
    }
}
