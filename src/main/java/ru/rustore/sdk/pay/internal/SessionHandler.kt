/*
 * Saves each session into the repository's data source and returns it unchanged.
 */
package ru.rustore.sdk.pay.internal

internal class SessionHandler(
    private val purchaseFlow: SessionRepository
) : Function1<SessionState, SessionState> {

    override fun invoke(session: SessionState): SessionState {
        // Branding is taken only from the first stored session
        if (purchaseFlow.dataSource.ref.get() == null) {
            purchaseFlow.purchaseBrandingDataSource.setSessionUrl(SessionUrlFlag(session.branding()))
        }
        // Storing comes after the null check; done first, the check would always fail and branding
        // would never be set.
        purchaseFlow.dataSource.apply {
            ref.set(session)
        }
        return session
    }
}
