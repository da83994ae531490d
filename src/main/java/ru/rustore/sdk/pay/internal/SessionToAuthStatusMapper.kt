/*
 * Maps a session state to an authorization status: active and authorized sessions are authorized,
 * unauthorized ones are not.
 */
package ru.rustore.sdk.pay.internal

import ru.rustore.sdk.pay.model.UserAuthorizationStatus

internal class SessionToAuthStatusMapper : Function1<SessionState, UserAuthorizationStatus> {

    override fun invoke(session: SessionState): UserAuthorizationStatus {
        fun mapSession(): UserAuthorizationStatus {
            // The when has no else branch, so a new SessionState subtype stops compilation here
            // until it is mapped.
            return when (session) {
                is SessionState.ActiveSession,
                is SessionState.AuthorizedSession -> UserAuthorizationStatus.AUTHORIZED
                is SessionState.UnauthorizedSession -> UserAuthorizationStatus.UNAUTHORIZED
            }
        }
        return mapSession()
    }
}
