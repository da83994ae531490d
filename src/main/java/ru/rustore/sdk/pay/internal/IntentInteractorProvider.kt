/*
 * On each call, returns the IntentInteractor held by the current PayComponent instance.
 */
package ru.rustore.sdk.pay.internal

import ru.rustore.sdk.pay.IntentInteractor

internal object IntentInteractorProvider : () -> IntentInteractor {

    override fun invoke(): IntentInteractor = PayComponent.getInstance()
        .intentInteractor
        .value
}
