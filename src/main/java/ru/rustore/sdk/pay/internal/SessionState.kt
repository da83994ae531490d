package ru.rustore.sdk.pay.internal

import ru.rustore.sdk.pay.model.Url

/**
 * The session the pay API is called with: its token, and whether a RuStore user is signed in.
 */
internal sealed class SessionState {
    abstract val token: String

    /** The token payments are made with; empty when the user can't pay. */
    abstract val paymentToken: String

    /** A session opened from a web page ([url]) for a signed-in user. */
    data class ActiveSession(
        val url: Url,
        val userInfo: UserInfo?,
        override val token: String,
        override val paymentToken: String,
    ) : SessionState()

    /** An anonymous token while a RuStore user is signed in on the device. */
    data class AuthorizedSession(
        override val token: String,
        val userInfo: UserInfo?,
        override val paymentToken: String,
    ) : SessionState()

    /** An anonymous token with nobody signed in. */
    data class UnauthorizedSession(override val token: String, override val paymentToken: String) : SessionState()

    /**
     * A session's id is its token, so two sessions with the same token have the same id.
     */
    fun id(): String = token
}

/** A loaded session together with the settings the server sent with it. */
internal sealed class SessionEntity {
    /**
     * No session is loaded yet. This state carries no token and no config.
     */
    object NotLoaded : SessionEntity()

    data class Loaded(val session: SessionState, val config: Map<String, String>) : SessionEntity()
}

/** Wraps each loaded session for the refresh chain in [SessionRepository]. */
internal class SessionDtoMapper : (SessionEntity) -> SessionRepository.SessionState {
    /**
     * Every entity is wrapped as Success, NotLoaded included. This mapper makes no other state.
     */
    override fun invoke(entity: SessionEntity): SessionRepository.SessionState = SessionRepository.SessionState.Success(entity)

    companion object {
        // The mapper holds no state, so one shared instance serves every call.
        val instance = SessionDtoMapper()
    }
}
