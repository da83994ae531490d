/*
 * Plain enums of the pay SDK's public model, each a closed set of kinds or states with no
 * behaviour of its own.
 */
package ru.rustore.sdk.pay.model

/** The colour theme of the pay sheet. */
public enum class SdkTheme { LIGHT, DARK }

/**
 * Any error while loading the session is reported as UNAUTHORIZED.
 */
public enum class UserAuthorizationStatus { AUTHORIZED, UNAUTHORIZED }

public enum class ProductType { CONSUMABLE_PRODUCT, NON_CONSUMABLE_PRODUCT, SUBSCRIPTION }

public enum class AcknowledgementState { ACKNOWLEDGED, PENDING, UNKNOWN }

public enum class CouponProductScope { CONSUMABLE_PRODUCTS, ALL_PRODUCTS, NON_CONSUMABLE_PRODUCTS }

public enum class CouponUserStatus { ACTIVE, NOT_ACTIVATED, REDEEMED, EXPIRED }

public enum class PromotionStatus { ACTIVE, SCHEDULED }
