package com.moloco.sdk.internal.error.crash.delivery

/** Outcome of one delivery attempt on a persisted report; the caller owns scheduling. */
internal sealed interface DeliveryOutcome {
    /** Delivery succeeded. */
    object Success : DeliveryOutcome

    /** Retry later; a future notBeforeMs lets the caller re-enqueue with a delay. */
    class Retry(
        val notBeforeMs: Long?,
    ) : DeliveryOutcome

    /** Terminal skip; the caller should not retry. */
    class Dropped(
        val reason: String,
    ) : DeliveryOutcome {

        /**
         * The worker logs these reason strings, and a Dropped outcome always ends its run as
         * success.
         */
        internal companion object {
            internal const val MISSING = "missing"
            internal const val EXPIRED = "expired"
            internal const val MAX_ATTEMPTS = "max_attempts"
            internal const val API_ERROR = "api_error"
            internal const val BAD_URL = "bad_url"
        }
    }
}
