/*
 * Returns the first key whose id matches the stored id, or throws IllegalStateException naming
 * that id.
 */
package ru.rustore.sdk.pay.internal

internal class KeyByIdLambda(private val keyId: String) : (List<SignatureKey>) -> SignatureKey {

    override fun invoke(keys: List<SignatureKey>): SignatureKey =
        keys.find { it.id == keyId }
            ?: error("Invalid signature. Not found key by id:$keyId")

}
