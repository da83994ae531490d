package ru.rustore.sdk.pay.internal

import java.util.concurrent.atomic.AtomicReference
import ru.rustore.sdk.reactive.single.Single
import ru.rustore.sdk.reactive.single.doOnError
import ru.rustore.sdk.reactive.single.doOnSuccess
import ru.rustore.sdk.reactive.single.flatMap
import ru.rustore.sdk.reactive.single.map

internal class SessionRepository(
    private val remoteAuthorizedSessionDataSource: RemoteAuthorizedSessionDataSource,
    private val remoteUserProfileDataSource: RemoteUserProfileDataSource,
    private val activeSessionDataSource: ActiveSessionDataSource,
    private val cachedAnonymousSessionDataSource: CachedAnonymousSessionDataSource,
    private val cachedWebSessionDataSource: CachedWebSessionDataSource,
    private val anonymousSessionRepository: AnonymousSessionRepository,
    private val purchaseBrandingDataSource: PurchaseBrandingDataSource,
) {
    /**
     * Sentinel that means no refresh is in flight; later callers chain onto it directly.
     */
    private val initialSession: Single<SessionState> = Single.from { SessionState.Initial }
    private val sessionRef = AtomicReference(initialSession)

    /**
     * Calls that overlap are chained in order: each new refresh runs after the one already stored
     * in sessionRef.
     */
    fun refreshSession(block: () -> Single<SessionEntity>): Single<SessionEntity> {
        while (true) {
            val current = sessionRef.get()
            // Holds the chain itself, so the callbacks below reset sessionRef only while it still
            // points at this chain.
            val newRef = AtomicReference<Single<SessionState>>()
            val new = current
                .flatMap { block().map(SessionDtoMapper.instance) }
                .doOnSuccess { sessionRef.compareAndSet(newRef.get(), initialSession) }
                .doOnError { sessionRef.compareAndSet(newRef.get(), initialSession) }
            newRef.set(new)
            // If another caller swapped sessionRef first, the loop retries with the newer chain.
            if (sessionRef.compareAndSet(current, new)) {
                return new.map { result ->
                    when (result) {
                        is SessionState.Success -> { result.session }
                        is SessionState.Initial -> { throw IllegalStateException("Unexpected initial state") }
                    }
                }
            }
        }
    }

    internal sealed class SessionState {
        object Initial : SessionState()
        data class Success(val session: SessionEntity) : SessionState()
    }
}
