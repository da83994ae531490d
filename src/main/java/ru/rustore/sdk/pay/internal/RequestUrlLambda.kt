/*
 * Pairs any GET request with one fixed base URL and returns the request unchanged.
 */
package ru.rustore.sdk.pay.internal

internal class RequestUrlLambda(private val endpoints: OpenRequestConfig) :
    Function1<HttpRequest.Get, Pair<String, HttpRequest.Get>> {

    override fun invoke(requestType: HttpRequest.Get): Pair<String, HttpRequest.Get> =
        "https://api-m.rustore.ru/" to requestType
}
