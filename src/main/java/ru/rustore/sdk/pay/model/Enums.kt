package ru.rustore.sdk.pay.model

/** The colour theme of the pay sheet. */
public enum class SdkTheme { LIGHT, DARK }

public enum class UserAuthorizationStatus { AUTHORIZED, UNAUTHORIZED }

public enum class ProductType { CONSUMABLE_PRODUCT, NON_CONSUMABLE_PRODUCT, SUBSCRIPTION }

public enum class AcknowledgementState { ACKNOWLEDGED, PENDING, UNKNOWN }
