/*
 * Given a new session state, asks the session repository to refresh with that state's token. It
 * passes a RefreshSessionLambda carrying the factory, request and new session, and returns
 * whatever the repository returns.
 */
package ru.rustore.sdk.pay.internal

internal class NewSessionLambda(
    private val paymentSession: RequestFactory,
    private val paymentDependencies: HttpRequest,
) : Function1<SessionState, Any?> {

    override fun invoke(newSession: SessionState): Any? =
        paymentSession.sessionRepository.refreshSession(
            newSession.token,
            RefreshSessionLambda(paymentSession, paymentDependencies, newSession)
        )

}
