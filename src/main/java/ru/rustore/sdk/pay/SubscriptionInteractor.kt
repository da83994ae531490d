/*
 * Starts a subscription update by resetting cached payment data, storing the update target and
 * theme in shared flow state and opening the update screen. It then waits for the first purchase
 * result of that flow.
 */
package ru.rustore.sdk.pay

import ru.rustore.sdk.core.tasks.Task
import ru.rustore.sdk.pay.internal.PurchaseFlowDependencies
import ru.rustore.sdk.pay.internal.PurchaseIdResultMapper
import ru.rustore.sdk.pay.internal.PurchaseTarget
import ru.rustore.sdk.pay.internal.asTask
import ru.rustore.sdk.pay.model.ProductId
import ru.rustore.sdk.pay.model.PurchaseId
import ru.rustore.sdk.pay.model.SdkTheme
import ru.rustore.sdk.reactive.core.Dispatchers
import ru.rustore.sdk.reactive.observable.map
import ru.rustore.sdk.reactive.observable.subscribeOn
import ru.rustore.sdk.reactive.observable.takeFirst

public class SubscriptionInteractor internal constructor(
    private val controller: PurchaseFlowDependencies,
) {
    public fun update(
        productId: ProductId,
        sdkTheme: SdkTheme = SdkTheme.LIGHT,
    ): Task<PurchaseId> {
        // Order matters: cached data is cleared and the target and theme are stored before the
        // activity is launched.
        controller.clearCachedPaymentDataUseCase()
        controller.setActivePurchaseUseCase(PurchaseTarget.UpdateSubscription(productId))
        controller.sdkThemeRepository.provideTheme(sdkTheme)

        controller.payActivityNavigator.startSubscriptionUpdateActivity(sdkTheme)

        // takeFirst finishes the Task after the first emitted result, which PurchaseIdResultMapper
        // turns into a PurchaseId.
        return controller.observePurchaseResultUseCase()
            .subscribeOn(Dispatchers.io)
            .takeFirst()
            .map(PurchaseIdResultMapper)
            .asTask()
    }
}
