/*
 * Turns a payment-methods state into PaymentExtras. Each method, the optional default method and
 * the discount go through the receiver's mappers, and the consent string becomes a ConsentStatus.
 */
package ru.rustore.sdk.pay.internal

import ru.ok.tracer.lite.crash.report.TracerCrashReportLite
import ru.rustore.sdk.pay.model.RuStorePaymentException

// Function reference to `PaymentExtrasMapper.mapToModel(dto)`, producing `PaymentExtras`.
// Reports and throws when the response contains no payment methods.
internal class PaymentExtrasMapper2(
    private val receiver: PaymentExtrasMapper,
) : Function1<PaymentMethodsState, PaymentExtras> {
    override fun invoke(dto: PaymentMethodsState): PaymentExtras {
        val paymentMethods = dto.paymentMethods.methods.map {
            receiver.paymentMethodMapper.toPaymentMethod(it)
        }
        // An empty method list is an error. It goes to the crash reporter before it is thrown, so
        // callers never get PaymentExtras with no methods.
        if (paymentMethods.isEmpty()) {
            val ex = RuStorePaymentException.RuStorePaymentCommonException(
                "Empty payment methods"
            )
            receiver.crashReporter.report(ex)
            throw ex
        } else {
            val defaultMethod = dto.paymentMethods.defaultMethod?.let {
                receiver.paymentMethodMapper.toPaymentMethod(it)
            }
            val discount = dto.discount?.let { receiver.discountMapper.mapFromDto(it) }
            // Matching is exact and case-sensitive, so any other value, such as lowercase
            // "granted", becomes NONE.
            val consent = when (dto.consentStatus) {
                "NOT_REQUESTED" -> ConsentStatus.NOT_REQUESTED
                "DENIED" -> ConsentStatus.DENIED
                "GRANTED" -> ConsentStatus.GRANTED
                "NOT_REQUIRED" -> ConsentStatus.NOT_REQUIRED
                else -> ConsentStatus.NONE
            }
            return PaymentExtras(paymentMethods, defaultMethod, discount, consent)
        }
    }
}
