/*
 * Describes an HTTP request as plain data: an endpoint, a method name and headers. Each case fixes
 * its own method string, and only Put and Post carry a nullable body.
 */
package ru.rustore.sdk.pay.internal

internal sealed interface HttpRequest {

    val urlEndpoint: String
    val method: String
    val headers: Map<String, String>

    data class Get(
        override val urlEndpoint: String,
        override val headers: Map<String, String>
    ) : HttpRequest {
        override val method: String = "GET"
    }

    /**
     * Only Put lets callers leave out headers, which then default to an empty map.
     */
    data class Put(
        override val urlEndpoint: String,
        override val headers: Map<String, String> = emptyMap(),
        val body: String?
    ) : HttpRequest {
        override val method: String = "PUT"
    }

    data class Post(
        override val urlEndpoint: String,
        override val headers: Map<String, String>,
        val body: String?
    ) : HttpRequest {
        override val method: String = "POST"
    }
}
