/*
 * Keeps the host resolver and the session holder together as one dependency.
 */
package ru.rustore.sdk.pay.internal

internal class PublicKeyConfig(
    val requestFactory: HostResolver,
    val publicKeyHostProvider: SessionManagerHolder2
)
