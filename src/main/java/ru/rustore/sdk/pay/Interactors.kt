package ru.rustore.sdk.pay

/** Purchases of products and applications. */
public class PurchaseInteractor internal constructor()

/** Purchases started from an Intent (a deeplink into the app). */
public class IntentInteractor internal constructor()

/** Coupons and promotions of the app. */
public class CouponInteractor internal constructor()
