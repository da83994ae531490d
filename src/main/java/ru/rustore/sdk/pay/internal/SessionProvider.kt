/*
 * Reads the user info of the current payment session. A value is returned only when the stored
 * entity is loaded and its session is active; any other state returns null.
 */
package ru.rustore.sdk.pay.internal

internal class SessionProvider(
    private val sessionManager: SessionRepository,
) {
    val paymentSession: UserInfo?
        get() {
            val session = ((sessionManager.activeSessionDataSource.dataSource.get() as? SessionEntity.Loaded)?.session as? SessionState.ActiveSession)
            if (session != null) {
                val userInfo = session.userInfo
                return userInfo
            }
            return null
        }
}
