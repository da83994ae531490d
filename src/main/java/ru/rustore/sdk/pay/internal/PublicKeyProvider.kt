/*
 * Exposes a key factory and the key repository, read from the public-key use case on each access.
 */
package ru.rustore.sdk.pay.internal

internal class PublicKeyProvider(
    private val getPublicKeyUseCase: GetPublicKeyUseCase,
    val javaPublicKeyFactory: JavaPublicKeyFactory,
) {
    val publicKeyRepository: KeysRepository get() = getPublicKeyUseCase.repository
}
