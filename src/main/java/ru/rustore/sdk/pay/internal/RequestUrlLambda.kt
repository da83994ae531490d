package ru.rustore.sdk.pay.internal

internal class RequestUrlLambda(private val endpoints: ConsoleAppOpenConfig) :
    Function1<HttpRequest.GetRequest, Pair<String, HttpRequest.GetRequest>> {

    /**
     * The endpoints argument is unused; every request is paired with the same fixed base URL.
     */
    override fun invoke(requestType: HttpRequest.GetRequest): Pair<String, HttpRequest.GetRequest> =
        "https://api-m.rustore.ru/" to requestType
}
