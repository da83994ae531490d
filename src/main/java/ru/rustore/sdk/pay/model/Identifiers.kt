/*
 * Typed single-field wrappers keep ids, names, texts and amounts from being swapped for one
 * another. Data-class equality compares the wrapped value, so two wrappers of equal text are
 * equal.
 */
package ru.rustore.sdk.pay.model

import java.io.Serializable

/** Value wrappers the pay SDK passes around; they travel in Bundles, so all are Serializable. */
public data class PurchaseId(val value: String) : Serializable

public data class InvoiceId(val value: String) : Serializable

public data class Url(val value: String) : Serializable

public data class OrderId(val value: String) : Serializable

public data class ProductId(val value: String) : Serializable

public data class PackageName(val value: String) : Serializable

public data class ConsoleApplicationId(val value: String) : Serializable

public data class AmountLabel(val value: String) : Serializable

public data class Title(val value: String) : Serializable

public data class PromotionCode(val value: String) : Serializable

public data class Currency(val value: String) : Serializable

public data class Description(val value: String) : Serializable

public data class AppUserEmail(val value: String) : Serializable

/**
 * Price holds an Int, while PromotionDiscountType.PromoCost carries its amount as a Long.
 */
public data class Price(val value: Int) : Serializable

/**
 * ProductPurchaseParams takes a Quantity optionally and defaults it to null.
 */
public data class Quantity(val value: Int) : Serializable
