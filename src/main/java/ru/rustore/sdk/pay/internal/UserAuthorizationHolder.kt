/*
 * Wraps a UserAuthorizationStatusRepository as one read-only property of a holder object.
 */
package ru.rustore.sdk.pay.internal

internal class UserAuthorizationHolder(
    val userAuthorizationStatusRepository: UserAuthorizationStatusRepository
)
