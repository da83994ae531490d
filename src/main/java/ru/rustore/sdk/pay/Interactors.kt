package ru.rustore.sdk.pay

import ru.rustore.sdk.core.tasks.Task
import ru.rustore.sdk.pay.internal.PaymentSessionInteractor
import ru.rustore.sdk.pay.internal.PurchaseAvailabilityChecker
import ru.rustore.sdk.pay.internal.asTask
import ru.rustore.sdk.pay.model.PurchaseAvailabilityResult
import ru.rustore.sdk.reactive.single.map

/** Purchases of products and applications. */
public class PurchaseInteractor internal constructor(
    private val sessionInteractor: PaymentSessionInteractor,
) {
    /** Whether the user can pay now: the session must carry a payment token. */
    public fun getPurchaseAvailability(): Task<PurchaseAvailabilityResult> =
        sessionInteractor.execute { sessionInteractor.repository.getSession() }
            .map(PurchaseAvailabilityChecker)
            .asTask()
}

/** Purchases started from an Intent (a deeplink into the app). */
public class IntentInteractor internal constructor()

/** Coupons and promotions of the app. */
public class CouponInteractor internal constructor()
