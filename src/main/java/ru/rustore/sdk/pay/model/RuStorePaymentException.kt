/*
 * A sealed error hierarchy for the pay SDK, so a caller can match every subtype exhaustively. Each
 * subtype passes a fixed or given message on to RuStoreException.
 */
package ru.rustore.sdk.pay.model

import ru.rustore.sdk.core.exception.RuStoreException

/** The errors the pay SDK hands to its caller. */
public sealed class RuStorePaymentException(message: String) : RuStoreException(message) {

    public class RuStorePaymentCommonException(message: String) : RuStorePaymentException(message)

    /**
     * A null or omitted message falls back to the default text.
     */
    public class RuStorePayInvalidActivePurchase(message: String? = null) :
        RuStorePaymentException(message ?: "No active purchase")

    public class RuStorePayInvalidConsoleAppId : RuStorePaymentException("Console application id is not set")

    public class RuStorePayClientNotCreated(message: String) : RuStorePaymentException(message)

    public class RuStorePaySignatureException : RuStorePaymentException("Response signature is invalid")

    public class EmptyPaymentTokenException : RuStorePaymentException("Payment token is empty")

    /**
     * code carries an error code kept apart from the human-readable message.
     */
    public class RuStorePaymentNetworkException(
        public val code: String,
        message: String,
    ) : RuStorePaymentException(message)
}
