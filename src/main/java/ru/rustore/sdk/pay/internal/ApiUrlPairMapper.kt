package ru.rustore.sdk.pay.internal

/**
 * The passed config is never read; every request is paired with the same fixed host.
 */
internal class ApiUrlPairMapper(private val provider: OpenRequestConfig) : (HttpRequest.Get) -> Pair<String, HttpRequest.Get> {
    override fun invoke(requestType: HttpRequest.Get): Pair<String, HttpRequest.Get> {
        // The host provider always resolves to the production API host.
        return "https://api-m.rustore.ru/" to requestType
    }
}
