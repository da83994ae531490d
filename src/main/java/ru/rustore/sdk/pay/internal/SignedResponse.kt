package ru.rustore.sdk.pay.internal

import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject
import ru.rustore.sdk.reactive.single.Single
import ru.rustore.sdk.reactive.single.map

/** Gives the text of a signature (Base64). */
internal fun interface KeyProvider {
    fun get(): String
}

/** Holds the crash reporter a failed signature check is reported to. */
internal interface SignatureChecker {
    val crashReporter: CrashReporter
}

/**
 * A response's signature: the id of the server key that made it, the signed data (the response
 * text) and the signature itself (Base64, SHA256withRSA), from the `Signature-Key-Id` and
 * `Signature` headers.
 */
internal class SignedResponse(
    val keyId: String,
    val responseData: String,
    private val signature: String,
) : KeyProvider {

    override fun get(): String = signature

    companion object {
        fun of(response: ApiResponse): SignedResponse {
            // Header names are lowercased so lookups ignore case. If two names differ only in
            // case, the later entry overwrites the earlier.
            val headers = response.headers.mapKeys { it.key.lowercase() }
            // A missing header gives an empty key id or signature, never null.
            return SignedResponse(
                keyId = headers["signature-key-id"].orEmpty(),
                responseData = response.body,
                signature = headers["signature"].orEmpty(),
            )
        }
    }
}

/** A server signing key, found by its id. */
internal interface SignatureKey {
    val id: String
    val value: String
}

/** A public key as the server serves it: its id ([name]) and its X.509 encoding in Base64. */
internal data class KeyDto(val name: String, val value: String)

internal data class Key(val name: String, override val value: String) : SignatureKey {
    override val id: String get() = name
}

/** The keys fetched so far, by id. */
internal class KeyStorage {
    /**
     * The concurrent map lets keys be saved after a fetch while other threads look them up. Saving
     * a key whose name is already present replaces it.
     */
    private val keys = ConcurrentHashMap<String, Key>()

    fun save(key: Key) {
        keys[key.name] = key
    }

    fun get(id: String): Key? = keys[id]
}

/** The server's public keys: kept in [keyStorage], fetched from `api/v1/keys/public` when one is missing. */
internal class KeysRepository(
    val keyStorage: KeyStorage,
    private val httpClient: Lazy<HttpClient>,
) {
    /**
     * The keys come from the production base URL through executeUnsigned. This response carries
     * the keys themselves, so it can't be checked against them. KeysDtoSaver stores what arrives.
     */
    fun loadKeys(): Single<List<Key>> =
        httpClient.value.executeUnsigned(FallbackHostProvider.PRODUCTION_BASE_URL, PublicKeysRequestProvider())
            .map { response ->
                val array = JSONObject(response.body).getJSONArray("body")
                // Each array entry becomes one KeyDto. An entry without "name" or "value" throws
                // JSONException.
                List(array.length()) { index ->
                    val item = array.getJSONObject(index)
                    KeyDto(name = item.getString("name"), value = item.getString("value"))
                }
            }
            .map(KeysDtoSaver(this))
}

internal class GetPublicKeyUseCase(val repository: KeysRepository)

/** Makes a java.security key of a server key. */
internal class JavaPublicKeyFactory {
    /**
     * The value is Base64 of an X.509 public key. A malformed value throws instead of giving a
     * key.
     */
    fun create(key: SignatureKey): PublicKey =
        KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(android.util.Base64.decode(key.value, android.util.Base64.DEFAULT)))
}

/** Holds what the signature check needs: the keys and the crash reporter. */
internal class SignatureRepositoryHolder(
    val publicKeyProvider: PublicKeyProvider,
    override val crashReporter: CrashReporter,
) : SignatureChecker

/** Looks the key up among those already fetched; null when it is not there yet. */
internal class PublicKeyLoader(
    private val repository: KeysRepository,
    private val keyId: String,
) : () -> SignatureKey? {
    /**
     * Only the local cache is read here; this never goes to the network.
     */
    override fun invoke(): SignatureKey? = repository.keyStorage.get(keyId)
}

/** Gives the key found, or fetches the server's keys and takes the one with the id. */
internal class PublicKeyFetcher(
    private val repository: KeysRepository,
    private val keyId: String,
) : (SignatureKey?) -> Single<SignatureKey> {
    /**
     * A cached key is passed on as it is. Otherwise all keys are fetched and saved, then
     * KeyByIdLambda picks the one with keyId.
     */
    override fun invoke(key: SignatureKey?): Single<SignatureKey> =
        if (key != null) Single.from { key } else repository.loadKeys().map(KeyByIdLambda(keyId))
}

/** Readies a verifying Signature over the response data with the key. */
internal class ResponseSignatureChecker(
    private val publicKeyProvider: PublicKeyProvider,
    private val responseData: String,
) : (SignatureKey) -> Single<Signature> {
    /**
     * The Signature is built only when the Single runs, not when this is called.
     */
    override fun invoke(key: SignatureKey): Single<Signature> = Single.from {
        Signature.getInstance("SHA256withRSA").apply {
            initVerify(publicKeyProvider.javaPublicKeyFactory.create(key))
            // The signed data is the UTF-8 bytes of the response text. A verify call with the
            // decoded signature still has to follow.
            update(responseData.toByteArray(Charsets.UTF_8))
        }
    }
}
