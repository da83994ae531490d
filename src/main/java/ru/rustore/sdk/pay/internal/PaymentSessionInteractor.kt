package ru.rustore.sdk.pay.internal

import ru.rustore.sdk.pay.model.RuStorePaymentException
import ru.rustore.sdk.reactive.core.Dispatchers
import ru.rustore.sdk.reactive.single.Single
import ru.rustore.sdk.reactive.single.blockingGet
import ru.rustore.sdk.reactive.single.flatMap
import ru.rustore.sdk.reactive.single.mapError
import ru.rustore.sdk.reactive.single.subscribeOn

/**
 * Runs pay API calls with the session's token ([invoiceInteractor] is the HTTP client). When the
 * server refuses the token (401) the session is dropped, a new one loaded and the call made once
 * more.
 */
internal class PaymentSessionInteractor(
    val invoiceInteractor: HttpClient,
    val repository: SessionRepository,
) {
    /** Runs [request] on the io dispatcher; a timeout becomes the SDK's timeout error. */
    fun <T> execute(request: () -> Single<T>): Single<T> =
        Single.from { }
            .flatMap { request() }
            .subscribeOn(Dispatchers.io)
            .mapError(TimeoutErrorMapper)

    /**
     * Retried at most once. A second 401, or any other error, goes to the caller.
     */
    fun request(baseUrl: String, request: HttpRequest): Single<ApiResponse> =
        execute {
            Single.from {
                try {
                    // Blocking is allowed here because [execute] runs the call on the io
                    // dispatcher.
                    sendWith(repository.getSession().blockingGet().getOrThrow(), baseUrl, request)
                } catch (error: RuStorePaymentException.RuStorePaymentNetworkException) {
                    // The code is compared as a string, as the exception carries it that way.
                    if (error.code != UNAUTHORIZED) throw error
                    // The session is dropped first, so the next getSession loads a new one instead
                    // of returning the refused token.
                    repository.invalidateSession()
                    sendWith(repository.getSession().blockingGet().getOrThrow(), baseUrl, request)
                }
            }
        }

    /**
     * The token header is added last, so it replaces any Authorization header the request already
     * carries.
     */
    private fun sendWith(session: SessionState, baseUrl: String, request: HttpRequest): ApiResponse =
        invoiceInteractor.execute(baseUrl, request.withHeaders(mapOf(TOKEN_HEADER to "Bearer ${session.token}")))
            .blockingGet().getOrThrow()

    private companion object {
        const val UNAUTHORIZED = "401"
        const val TOKEN_HEADER = "Authorization"
    }
}

/** The request factory the first commit's holders name: the runner of the session's requests. */
internal typealias RequestFactory = PaymentSessionInteractor
