package ru.rustore.sdk.reactive.core

/**
 * An error raised while handling another one: [message] describes the new failure, [cause] is the
 * original error.
 */
class CompositeException(message: String, cause: Throwable) : RuntimeException(message, cause)
