/*
 * Bundles the web session factory and the session repository into one dependency.
 */
package ru.rustore.sdk.pay.internal

internal class SessionDependencies(
    val webSessionFactory: WebSessionFactory,
    val sessionManager: SessionRepository
)
