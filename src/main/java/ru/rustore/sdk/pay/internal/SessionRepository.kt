/*
 * Loads and keeps the payment session: an anonymous token, made authorized when a user profile can
 * be fetched. refreshSession chains each new load after the Single currently held in sessionRef
 * and swaps that reference by compare-and-set. When a load finishes, whether it succeeds or fails,
 * the reference is reset to the initial Single, but only if no newer chain has replaced it in the
 * meantime. loadSession reuses the active session while the signed-in user is unchanged; otherwise
 * it fetches a new token and writes both caches.
 */
package ru.rustore.sdk.pay.internal

import java.util.concurrent.atomic.AtomicReference
import ru.rustore.sdk.reactive.single.Single
import ru.rustore.sdk.reactive.single.doOnError
import ru.rustore.sdk.reactive.single.doOnSuccess
import ru.rustore.sdk.reactive.single.flatMap
import ru.rustore.sdk.reactive.single.map
import ru.rustore.sdk.reactive.single.onErrorReturn

internal class SessionRepository(
    val remoteAuthorizedSessionDataSource: RemoteAuthorizedSessionDataSource,
    val remoteUserProfileDataSource: RemoteUserProfileDataSource,
    val activeSessionDataSource: ActiveSessionDataSource,
    val cachedAnonymousSessionDataSource: CachedAnonymousSessionDataSource,
    val cachedWebSessionDataSource: CachedWebSessionDataSource,
    val anonymousSessionRepository: AnonymousSessionRepository,
    val purchaseBrandingDataSource: PurchaseBrandingDataSource,
) {
    /**
     * Sentinel chain: a fresh load starts from it, and a finishing load resets sessionRef back to
     * it.
     */
    private val initialSession: Single<SessionState> = Single.from { SessionState.Initial }
    private val sessionRef = AtomicReference(initialSession)

    /**
     * Compare-and-set loop: if another caller swapped sessionRef between the read and the set, the
     * loop retries against the newer chain.
     */
    fun refreshSession(block: () -> Single<SessionEntity>): Single<SessionEntity> {
        while (true) {
            val current = sessionRef.get()
            // newRef lets the callbacks below refer to the Single they belong to, which exists
            // only once it has been built. They reset sessionRef only while it still holds this
            // exact chain.
            val newRef = AtomicReference<Single<SessionState>>()
            val new = current
                .flatMap { block().map(SessionDtoMapper.instance) }
                .doOnSuccess { sessionRef.compareAndSet(newRef.get(), initialSession) }
                .doOnError { sessionRef.compareAndSet(newRef.get(), initialSession) }
            newRef.set(new)
            if (sessionRef.compareAndSet(current, new)) {
                // Unwraps the state for callers, since only Success carries a session.
                return new.map { result ->
                    when (result) {
                        is SessionState.Success -> { result.session }
                        is SessionState.Initial -> { throw IllegalStateException("Unexpected initial state") }
                    }
                }
            }
        }
    }

    /**
     * The session in use, or a new one: an anonymous token, authorized when a RuStore user is
     * signed in on the device. Loads go through [refreshSession], so callers that overlap share one.
     */
    fun getSession(): Single<ru.rustore.sdk.pay.internal.SessionState> =
        refreshSession { loadSession() }.map { (it as SessionEntity.Loaded).session }

    /** Drops the session in use (the server refused its token), so the next call loads a new one. */
    fun invalidateSession() {
        // Both caches are cleared, because loadSession would otherwise keep reusing the active
        // session for the same user.
        activeSessionDataSource.dataSource.set(null)
        cachedAnonymousSessionDataSource.dataSource.set(null)
    }

    /**
     * A failed profile fetch becomes null, so an error there yields an unauthorized session
     * instead of failing the whole load.
     */
    private fun loadSession(): Single<SessionEntity> =
        remoteAuthorizedSessionDataSource.getUserProfile()
            .map<_, UserInfo?>(remoteUserProfileDataSource::map)
            .onErrorReturn { null }
            .flatMap { user ->
                // The session in use is kept while the user signed in is the one it was loaded for.
                val current = activeSessionDataSource.dataSource.get()
                // loadedFor is null for an unauthorized session, so an unauthorized session is
                // also reused while nobody is signed in. A user signing in, signing out or
                // switching forces a new token.
                val loadedFor = ((current as? SessionEntity.Loaded)?.session as? ru.rustore.sdk.pay.internal.SessionState.AuthorizedSession)?.userInfo
                if (current is SessionEntity.Loaded && loadedFor == user) return@flatMap Single.from<SessionEntity> { current }
                anonymousSessionRepository.getToken().map { (token, paymentToken, config) ->
                    cachedAnonymousSessionDataSource.dataSource.set(token)
                    val session = if (user != null) {
                        ru.rustore.sdk.pay.internal.SessionState.AuthorizedSession(token, user, paymentToken)
                    } else {
                        ru.rustore.sdk.pay.internal.SessionState.UnauthorizedSession(token, paymentToken)
                    }
                    // Stored as the active session so that the next load can reuse it.
                    SessionEntity.Loaded(session, config).also { activeSessionDataSource.dataSource.set(it) }
                }
            }

    /**
     * Describes what sessionRef yields: Initial when nothing has been loaded, Success when a load
     * has finished.
     */
    internal sealed class SessionState {
        object Initial : SessionState()
        data class Success(val session: SessionEntity) : SessionState()
    }
}
