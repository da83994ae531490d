package ru.rustore.sdk.pay.internal

import ru.rustore.sdk.pay.SubscriptionInteractor
import ru.rustore.sdk.pay.UserInteractor

/** Makes the user interactor on the session of the component in use. */
internal object UserInteractorProvider : () -> UserInteractor {
    /**
     * PayComponent is read on each call, so the interactor is bound to whichever component is
     * current at that moment.
     */
    override fun invoke(): UserInteractor = UserInteractor(
        UserAuthorizationHolder(UserAuthorizationStatusRepository(PayComponent.getInstance().sessionInteractorProvider.value)),
    )
}

/** Makes the subscription interactor on the pay sheet's use cases of the component in use. */
internal object SubscriptionInteractorProvider : () -> SubscriptionInteractor {
    /**
     * purchaseFlowDependencies.value is read at call time, from the component current then.
     */
    override fun invoke(): SubscriptionInteractor = SubscriptionInteractor(PayComponent.getInstance().purchaseFlowDependencies.value)
}
