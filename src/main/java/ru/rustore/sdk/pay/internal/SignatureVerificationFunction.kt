/*
 * Builds a chain that obtains the public key for the signed response's key id, loading it or else
 * fetching it. The chain checks the signed data with that key and maps the outcome through
 * SignatureVerifier together with the original response.
 */
package ru.rustore.sdk.pay.internal

import ru.rustore.sdk.reactive.single.Single
import ru.rustore.sdk.reactive.single.flatMap
import ru.rustore.sdk.reactive.single.map

internal class SignatureVerificationFunction(
    val signatureDataSource: SignatureRepositoryHolder,
    val response: ApiResponse,
) : Function1<SignedResponse, Single<ApiResponse>> {

    override fun invoke(signature: SignedResponse): Single<ApiResponse> {
        val keyIdStr = signature.keyId
        val responseData = signature.responseData
        val publicKeyProvider = signatureDataSource.publicKeyProvider
        val publicKeyRepository = publicKeyProvider.publicKeyRepository
        // A blank key id fails with IllegalStateException before any key lookup is assembled.
        checkKeyId(keyIdStr)
        // The key is looked up first and then fetched if it is not available
        val publicKey = synchronized(publicKeyRepository) {
            Single.from(PublicKeyLoader(publicKeyRepository, keyIdStr))
                .flatMap(PublicKeyFetcher(publicKeyRepository, keyIdStr))
        }
        return publicKey
            .flatMap(ResponseSignatureChecker(publicKeyProvider, responseData))
            .map(SignatureVerifier(signature, response, signatureDataSource))
    }

    private fun checkKeyId(keyIdStr: String) {
        check(!keyIdStr.isBlank())
    }
}
