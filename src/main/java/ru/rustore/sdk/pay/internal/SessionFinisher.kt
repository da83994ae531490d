/*
 * Ends the current session by clearing the cached web, anonymous and active session sources and
 * resetting the branding flag. It returns the active session's URL if there was one.
 */
package ru.rustore.sdk.pay.internal

import ru.rustore.sdk.pay.model.Url

internal class SessionFinisher(
    private val sessionManager: SessionRepository
) {
    fun finishSessionAndGetUrl(): Url? {
        // The session is read before the clears below, because clearing the active source first
        // would lose the URL. Anything but a Loaded entity holding an ActiveSession yields null.
        val activeSessionState = (sessionManager.activeSessionDataSource.dataSource.get() as? SessionEntity.Loaded)?.session
        val activeSession = if (activeSessionState is SessionState.ActiveSession) activeSessionState else null

        sessionManager.cachedWebSessionDataSource.dataSource.set(null)
        sessionManager.cachedAnonymousSessionDataSource.dataSource.set(null)
        sessionManager.activeSessionDataSource.dataSource.set(null)
        sessionManager.purchaseBrandingDataSource.flag = SessionUrlFlag(false)

        return activeSession?.url
    }
}
