package ru.rustore.sdk.pay.model

/** A purchase's status on the server; each kind of purchase has its own set. */
public sealed interface PurchaseStatus

/**
 * Constants with the same name in these enums are different values. ProductPurchaseStatus.CREATED
 * is not SubscriptionPurchaseStatus.CREATED.
 */
public enum class ProductPurchaseStatus : PurchaseStatus { CREATED, CONFIRMED, PAID, CANCELLED, REJECTED }

public enum class ApplicationPurchaseStatus : PurchaseStatus { CREATED, CONFIRMED, CANCELLED, REJECTED }

/**
 * Only subscriptions have ACTIVE and PAUSED, and only products have PAID.
 */
public enum class SubscriptionPurchaseStatus : PurchaseStatus { CREATED, ACTIVE, PAUSED, CANCELLED, REJECTED }
