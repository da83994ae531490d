package ru.rustore.sdk.pay

/**
 * The pay SDK's client: hands out its interactors. Each is made the first time it is asked for.
 */
public class RuStorePayClient internal constructor(
    private val purchaseInteractor: Lazy<PurchaseInteractor>,
    private val intentInteractor: Lazy<IntentInteractor>,
    private val userInteractor: Lazy<UserInteractor>,
    private val subscriptionInteractor: Lazy<SubscriptionInteractor>,
    private val couponInteractor: Lazy<CouponInteractor>,
) {
    /**
     * Lazy.value builds the interactor on the first call and returns that same instance on later
     * ones, and every getter below works the same way.
     */
    public fun getPurchaseInteractor(): PurchaseInteractor = purchaseInteractor.value

    public fun getIntentInteractor(): IntentInteractor = intentInteractor.value

    public fun getUserInteractor(): UserInteractor = userInteractor.value

    public fun getSubscriptionInteractor(): SubscriptionInteractor = subscriptionInteractor.value

    public fun getCouponInteractor(): CouponInteractor = couponInteractor.value
}
