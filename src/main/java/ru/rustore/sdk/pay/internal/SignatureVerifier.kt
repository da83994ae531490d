/*
 * Checks a prepared Signature against the key text from keyProvider, decoded from Base64, and
 * returns the held response when the check passes. Otherwise it reports a signature exception and
 * throws it.
 */
package ru.rustore.sdk.pay.internal

import android.util.Base64
import java.security.Signature
import kotlin.text.Charsets
import ru.rustore.sdk.pay.model.RuStorePaymentException

internal class SignatureVerifier(
    private val keyProvider: KeyProvider,
    private val response: ApiResponse,
    private val signatureChecker: SignatureChecker,
) : (Signature) -> ApiResponse {
    override fun invoke(localSignature: Signature): ApiResponse {
        val keyBytes = keyProvider.get().toByteArray(Charsets.UTF_8)
        // The decoded bytes are passed to verify as the signature to check, so the Signature must
        // already be initialised and fed the signed data.
        val isValid = localSignature.verify(Base64.decode(keyBytes, Base64.DEFAULT))
        if (isValid) return response
        else RuStorePaymentException.RuStorePaySignatureException().let {
            signatureChecker.crashReporter.report(it)
            throw it
        }
    }
}
