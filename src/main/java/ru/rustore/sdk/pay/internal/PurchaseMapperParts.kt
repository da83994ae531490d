package ru.rustore.sdk.pay.internal

import java.io.Serializable
import ru.rustore.sdk.pay.model.Price
import ru.rustore.sdk.pay.model.ProductPurchaseStatus
import ru.rustore.sdk.pay.model.ProductType
import ru.rustore.sdk.pay.model.SubscriptionPurchaseStatus

/** How long one tariff period of a subscription lasts. */
internal sealed interface TariffPeriod : Serializable {
    data class DayPeriod(val count: Int) : TariffPeriod
    data class MonthPeriod(val count: Int) : TariffPeriod
    data class YearPeriod(val count: Int) : TariffPeriod
}

/** One tariff of a subscription: a start, promo or standard price per [period]. */
internal sealed interface TariffOffer : Serializable {
    data class StartOffer(val price: Price, val period: TariffPeriod) : TariffOffer
    data class PromoOffer(val price: Price, val period: TariffPeriod) : TariffOffer
    data class StandardOffer(val price: Price, val period: TariffPeriod) : TariffOffer
    object UnknownOffer : TariffOffer
}

/** The tariffs of a subscription purchase ([ProductInfo.SubscriptionDetails]) are its offers. */
internal typealias SubscriptionTariff = TariffOffer

/** Reads the server's `productType`. */
internal class ProductTypeMapper {
    /**
     * Any value other than the two listed, new ones included, reads as CONSUMABLE_PRODUCT.
     */
    fun mapToProductType(value: String): ProductType = when (value) {
        "SUBSCRIPTION" -> ProductType.SUBSCRIPTION
        "NON_CONSUMABLE" -> ProductType.NON_CONSUMABLE_PRODUCT
        else -> ProductType.CONSUMABLE_PRODUCT
    }
}

/** Reads the server's `purchaseStatus`; a status a product kind does not know reads as CREATED. */
internal class PurchaseStatusNameMapper {
    /**
     * The match is exact and case-sensitive: "paid" reads as CREATED, not PAID.
     */
    fun toProductPurchaseStatus(value: String): ProductPurchaseStatus =
        ProductPurchaseStatus.values().firstOrNull { it.name == value } ?: ProductPurchaseStatus.CREATED

    /**
     * The same rule applies here: an unknown name reads as SubscriptionPurchaseStatus.CREATED.
     */
    fun toSubscriptionStatus(value: String): SubscriptionPurchaseStatus =
        SubscriptionPurchaseStatus.values().firstOrNull { it.name == value } ?: SubscriptionPurchaseStatus.CREATED
}

internal class ProductInfoMapper(val statusMapper: PurchaseStatusNameMapper)

internal class SubscriptionInfoMapper(val statusMapper: PurchaseStatusNameMapper, val crashReporter: CrashReporter)

/** Reads who takes the payment (`metaData.paymentFlow`). */
internal class PaymentFlowMapper {
    /**
     * A missing paymentFlow and "PSP" both mean PSP. Every other value is UNKNOWN.
     */
    fun fromDto(value: String?): PaymentSystem = if (value == null || value == "PSP") PaymentSystem.PSP else PaymentSystem.UNKNOWN
}
