package ru.rustore.sdk.pay

import ru.rustore.sdk.core.tasks.Task
import ru.rustore.sdk.pay.internal.BankAppCoupon
import ru.rustore.sdk.pay.internal.BankAppsMapper
import ru.rustore.sdk.pay.internal.BankAppsResponseParser
import ru.rustore.sdk.pay.internal.ConsoleAppOpenAction
import ru.rustore.sdk.pay.internal.ConsoleAppOpenConfig
import ru.rustore.sdk.pay.internal.DeeplinkRequestBuilder
import ru.rustore.sdk.pay.internal.FallbackHostProvider
import ru.rustore.sdk.pay.internal.PaymentSessionInteractor
import ru.rustore.sdk.pay.internal.PromotionDataSource
import ru.rustore.sdk.pay.internal.PromotionListMapper
import ru.rustore.sdk.pay.internal.PromotionRepository
import ru.rustore.sdk.pay.internal.PromotionsRequest
import ru.rustore.sdk.pay.internal.PurchaseAvailabilityChecker
import ru.rustore.sdk.pay.internal.asTask
import ru.rustore.sdk.pay.model.CouponProductScope
import ru.rustore.sdk.pay.model.Promotion
import ru.rustore.sdk.pay.model.PromotionStatus
import ru.rustore.sdk.pay.model.PurchaseAvailabilityResult
import ru.rustore.sdk.reactive.core.Dispatchers
import ru.rustore.sdk.reactive.single.Single
import ru.rustore.sdk.reactive.single.flatMap
import ru.rustore.sdk.reactive.single.map
import ru.rustore.sdk.reactive.single.subscribeOn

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

/**
 * Coupons and promotions of the app, read from the pay API with the app's console application id
 * (requests of the app, made without the user's session).
 */
public class CouponInteractor internal constructor(
    private val appOpenConfig: ConsoleAppOpenConfig,
    private val promotionRepository: PromotionRepository,
) {
    /** The app's promotions: those of the [statuses] given (all when none), within the dates given. */
    public fun getPromotions(
        statuses: List<PromotionStatus>? = null,
        startDate: String? = null,
        endDate: String? = null,
    ): Task<List<Promotion>> =
        Single.from(PromotionsRequest(appOpenConfig, statuses, startDate, endDate))
            .flatMap { request -> ConsoleAppOpenAction(appOpenConfig).invoke(FallbackHostProvider.PRODUCTION_BASE_URL to request) }
            .map(PromotionDataSource::parse)
            .map(PromotionListMapper(promotionRepository))
            .subscribeOn(Dispatchers.io)
            .asTask()

    /** The coupons that banks' apps give through the app's deeplinks, of the kinds and dates given. */
    public fun getBankAppCoupons(
        couponScopes: List<CouponProductScope>? = null,
        firstPurchaseOnly: Boolean? = null,
        intervalStart: String? = null,
        intervalEnd: String? = null,
    ): Task<List<BankAppCoupon>> =
        Single.from(DeeplinkRequestBuilder(appOpenConfig, couponScopes, firstPurchaseOnly, intervalStart, intervalEnd))
            .flatMap { request -> ConsoleAppOpenAction(appOpenConfig).invoke(FallbackHostProvider.PRODUCTION_BASE_URL to request) }
            .map(BankAppsResponseParser(BankAppsMapper()))
            .subscribeOn(Dispatchers.io)
            .asTask()
}
