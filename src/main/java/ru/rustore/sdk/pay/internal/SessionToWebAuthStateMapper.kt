/*
 * Maps a SessionState to a Success state wrapping a Loaded entity with an empty map.
 */
package ru.rustore.sdk.pay.internal

internal object SessionToWebAuthStateMapper : (SessionState) -> SessionRepository.SessionState {
    override fun invoke(session: SessionState) =
        SessionRepository.SessionState.Success(SessionEntity.Loaded(session, emptyMap()))
}
