package ru.rustore.sdk.pay.internal

import ru.rustore.sdk.pay.model.UserAuthorizationStatus
import ru.rustore.sdk.reactive.single.Single

/** Finds out whether a RuStore user is signed in, through the session the executor loads. */
internal class UserAuthorizationStatusRepository(
    val requestExecutor: PaymentSessionInteractor,
)

/** Loads the session whose kind tells the user's authorization status. */
internal class UserAuthorizationRequest(
    private val executor: PaymentSessionInteractor,
) : () -> Single<SessionState> {
    /**
     * The session comes from the executor's repository, the same one the pay flow uses.
     */
    override fun invoke(): Single<SessionState> = executor.repository.getSession()
}

/** A session that can't be had (no network, no store app) means the user counts as not signed in. */
internal object UserAuthorizationErrorHandler : (Throwable) -> UserAuthorizationStatus {
    /**
     * Every error maps to UNAUTHORIZED, so a failed session load never reaches the caller as an
     * error.
     */
    override fun invoke(error: Throwable): UserAuthorizationStatus = UserAuthorizationStatus.UNAUTHORIZED
}
