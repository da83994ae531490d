/*
 * Converts a ProductPurchaseDto into a ProductPurchase and chooses subscription or product details
 * by the mapped product type. Id fields are wrapped in their value types, status and type strings
 * go through the injected mappers, and the payment flow and sandbox flag come from the DTO
 * metadata. A subscription must carry at least one recognised tariff. Otherwise the mapper reports
 * an IllegalArgumentException to the crash reporter and then throws it.
 */
package ru.rustore.sdk.pay.internal

import ru.rustore.sdk.pay.model.AmountLabel
import ru.rustore.sdk.pay.model.InvoiceId
import ru.rustore.sdk.pay.model.OrderId
import ru.rustore.sdk.pay.model.Price
import ru.rustore.sdk.pay.model.ProductId
import ru.rustore.sdk.pay.model.ProductType
import ru.rustore.sdk.pay.model.PurchaseId
import ru.rustore.sdk.pay.model.PurchaseType
import ru.rustore.sdk.pay.model.Quantity
import ru.rustore.sdk.pay.model.Title
import ru.rustore.sdk.pay.model.Url

internal class PurchaseMapper(
    private val productTypeMapper: ProductTypeMapper,
    private val productInfoMapper: ProductInfoMapper,
    private val subscriptionInfoMapper: SubscriptionInfoMapper,
    private val purchaseTypeMapper: PurchaseTypeMapper,
    private val paymentFlowMapper: PaymentFlowMapper
) {

    /**
     * Throws for a subscription without a recognised tariff; other product types never reach the
     * tariff check.
     */
    fun toPurchase(dto: ProductPurchaseDto): ProductPurchase {
        val productType = productTypeMapper.mapToProductType(dto.productType)
        // orderId stays null when the DTO has none, while the other ids are wrapped without a null
        // check.
        val orderId = dto.orderId?.let { OrderId(it) }
        val productId = ProductId(dto.productInfo.id)
        val purchaseId = PurchaseId(dto.purchaseId)
        val invoiceId = InvoiceId(dto.invoiceId)
        val purchaseType = purchaseTypeMapper.toPurchaseType(dto.purchaseType)
        // Only SUBSCRIPTION produces SubscriptionDetails; every other product type goes to the
        // else branch and becomes ProductDetails.
        val productInfo: ProductInfo = when (productType) {
            ProductType.SUBSCRIPTION -> {
                val imageUrl = Url(dto.productInfo.imageUrl)
                val title = Title(dto.productInfo.title)
                val basePrice = Price(dto.basePrice)
                val amount = Price(dto.amount)
                val amountLabel = AmountLabel(dto.amountLabel)
                val originalStatus = dto.purchaseStatus
                // Subscriptions read purchaseStatus through the subscription status mapper, and
                // products read the same field through the product status mapper.
                val status = subscriptionInfoMapper.statusMapper.toSubscriptionStatus(originalStatus)
                val quantity = Quantity(dto.quantity)
                // Each tariff gets a period from periodType and then an offer from tariffType. For
                // example, periodType "MONTH", duration 1 and tariffType "PROMO" give
                // PromoOffer(price, MonthPeriod(1)), while an unrecognised periodType gives
                // UnknownOffer whatever its tariffType.
                val subscriptionTariffs = dto.productInfo.subscriptionTariffs
                    ?.map { tariff ->
                        val period = when (tariff.periodType) {
                            "DAY" -> TariffPeriod.DayPeriod(tariff.duration)
                            "MONTH" -> TariffPeriod.MonthPeriod(tariff.duration)
                            "YEAR" -> TariffPeriod.YearPeriod(tariff.duration)
                            else -> null
                        }

                        // A tariff with an unrecognised period is kept as UnknownOffer, not
                        // dropped, so it stays in the list but does not satisfy the any check
                        // below.
                        if (period == null) {
                            TariffOffer.UnknownOffer as TariffOffer
                        } else {
                            val tariffPrice = Price(tariff.price)
                            when (tariff.tariffType) {
                                "PROMO" -> TariffOffer.PromoOffer(tariffPrice, period)
                                "STANDARD" -> TariffOffer.StandardOffer(tariffPrice, period)
                                "START" -> TariffOffer.StartOffer(tariffPrice, period)
                                else -> TariffOffer.UnknownOffer
                            }
                        }
                    }
                    // An empty list or one holding only unknown offers counts as missing
                    ?.takeIf { it.any { it !is TariffOffer.UnknownOffer } }

                // Null covers three cases: no tariffs field, an empty list, or a list of only
                // UnknownOffer. For example, [UnknownOffer, StandardOffer] passes and keeps both
                // elements.
                if (subscriptionTariffs == null) {
                    val illegalArgumentException =
                        IllegalArgumentException("Subscription tariffs is null or empty or unknown")
                    // Reported before throwing, so the crash reporter records it even if a caller
                    // catches the exception.
                    subscriptionInfoMapper.crashReporter.report(illegalArgumentException)
                    throw illegalArgumentException
                }
                // The tariff list is copied into an ArrayList, and any unknown offers remain in
                // it.
                ProductInfo.SubscriptionDetails(
                    icon = imageUrl,
                    title = title,
                    amountLabel = amountLabel,
                    status = status,
                    quantity = quantity,
                    originalPrice = basePrice,
                    totalPrice = amount,
                    subscriptionTariffs = ArrayList(subscriptionTariffs)
                )
            }

            else -> {
                val status = productInfoMapper.statusMapper.toProductPurchaseStatus(dto.purchaseStatus)
                val imageUrl = Url(dto.productInfo.imageUrl)
                val title = Title(dto.productInfo.title)
                val basePrice = Price(dto.basePrice)
                val amount = Price(dto.amount)
                val amountLabel = AmountLabel(dto.amountLabel)
                val quantity = Quantity(dto.quantity)
                ProductInfo.ProductDetails(
                    icon = imageUrl,
                    title = title,
                    amountLabel = amountLabel,
                    status = status,
                    quantity = quantity,
                    originalPrice = basePrice,
                    totalPrice = amount
                )
            }
        }
        // Both branches share the ids, the types and the metadata-derived sandbox flag and payment
        // flow; only purchaseInfo differs.
        return ProductPurchase(
            orderId = orderId,
            productId = productId,
            purchaseId = purchaseId,
            invoiceId = invoiceId,
            purchaseType = purchaseType,
            productType = productType,
            purchaseInfo = productInfo,
            sandbox = dto.metaDataDto.sandbox,
            paymentFlow = paymentFlowMapper.fromDto(dto.metaDataDto.paymentFlow)
        )
    }
}
