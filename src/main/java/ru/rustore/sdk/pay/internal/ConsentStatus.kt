package ru.rustore.sdk.pay.internal

import java.io.Serializable

/** The user's consent to bind cards through the payment service provider (PSP). */
internal enum class ConsentStatus : Serializable {
    GRANTED, DENIED, PENDING, ERROR, CANCEL, NOT_REQUESTED, NOT_REQUIRED, NONE;

    companion object {
        /**
         * The match is exact and case-sensitive. A null or unknown name gives NONE instead of
         * throwing.
         */
        fun of(name: String?): ConsentStatus = values().firstOrNull { it.name == name } ?: NONE
    }
}

/** Reads the consent the server keeps after a change (`{"value": bool}`). */
internal class PspConsentMapper : (ApiResponse) -> ConsentStatus {
    /**
     * Only GRANTED or DENIED come from here. A missing "body" or "value" throws JSONException.
     */
    override fun invoke(response: ApiResponse): ConsentStatus =
        if (org.json.JSONObject(response.body).getJSONObject("body").getBoolean("value")) ConsentStatus.GRANTED else ConsentStatus.DENIED
}

/** What a consent request needs: the session the call is made in. */
internal class AgreementDependencies(val sessionInteractor: PaymentSessionInteractor)

/** The product kinds as analytics name them. */
internal enum class AnalyticsProductType(val value: String) {
    APPLICATION("application"), PRODUCT("product"), SUBSCRIPTION("subscription")
}

internal object AnalyticsMapper {
    /**
     * Everything but a subscription counts as a product; APPLICATION is never returned here.
     */
    fun mapProductType(productType: ru.rustore.sdk.pay.model.ProductType): AnalyticsProductType = when (productType) {
        ru.rustore.sdk.pay.model.ProductType.SUBSCRIPTION -> AnalyticsProductType.SUBSCRIPTION
        else -> AnalyticsProductType.PRODUCT
    }

    /**
     * The first matching branch wins, so the SDK's network exception is named "network" before the
     * IOException check is reached.
     */
    fun mapError(error: Throwable): String = when (error) {
        is ru.rustore.sdk.pay.model.RuStorePaymentException.RuStorePaymentNetworkException -> "network"
        is java.io.IOException -> "connection"
        else -> "unknown"
    }
}

/** The purchase the pay sheet holds, if it loaded one. */
internal class GetProductPurchaseUseCase(val repository: PurchaseRepository) {
    fun execute(): ProductPurchase? = repository.productPurchaseHolder.productPurchase
}

internal class NavigatorHolder6(val navigator: Navigator)
