package ru.rustore.sdk.pay.internal

import ru.rustore.sdk.pay.UserInteractor

/** Makes the user interactor on the session of the component in use. */
internal object UserInteractorProvider : () -> UserInteractor {
    override fun invoke(): UserInteractor = UserInteractor(
        UserAuthorizationHolder(UserAuthorizationStatusRepository(PayComponent.getInstance().sessionInteractorProvider.value)),
    )
}
