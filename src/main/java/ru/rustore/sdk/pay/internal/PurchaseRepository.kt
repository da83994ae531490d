/*
 * Talks to the purchase endpoints: it creates a product purchase, reads it back into a
 * ProductPurchase, and starts payments for it. Each call sends one request through
 * PaymentSessionInteractor to the production base URL. It parses the JSON "body" object of the
 * answer in a map step of the returned Single. loadProductPurchase also writes its result into the
 * shared ProductPurchaseHolder, which other screens read and ClearCachedPaymentDataUseCase resets
 * to null. PaymentRepository funnels the card, mobile-phone and generic payments through
 * createPaymentDto. They differ in the method name sent and in how a missing payment URL is
 * treated.
 */
package ru.rustore.sdk.pay.internal

import java.io.Serializable
import org.json.JSONObject
import ru.rustore.sdk.pay.model.InvoiceId
import ru.rustore.sdk.pay.model.ProductId
import ru.rustore.sdk.pay.model.PurchaseId
import ru.rustore.sdk.pay.model.PurchaseType
import ru.rustore.sdk.pay.model.RuStorePaymentException
import ru.rustore.sdk.pay.model.SdkTheme
import ru.rustore.sdk.pay.model.Title
import ru.rustore.sdk.pay.model.Url
import ru.rustore.sdk.reactive.single.Single
import ru.rustore.sdk.reactive.single.map

/** An application bought through the pay sheet. */
internal data class ApplicationPurchase(
    val purchaseId: PurchaseId,
    val invoiceId: InvoiceId,
    val purchaseType: PurchaseType,
    val applicationDetails: ApplicationDetails,
) : Serializable

/** The application bought: its icon and name. */
internal data class ApplicationDetails(val icon: Url, val title: Title) : Serializable

/** Who takes the payment. */
internal enum class PaymentSystem { PSP, UNKNOWN }

/**
 * The payment methods offered for a purchase (read by [PurchaseRepository2]), the one used last, the
 * purchase's discounts, and the user's card-binding consent.
 */
internal data class PaymentExtras(
    val paymentMethods: List<PaymentMethod>,
    val lastUsedPaymentMethod: PaymentMethod?,
    val discount: CouponSheetEvent?,
    val consentStatus: ConsentStatus,
)

/** A payment the server started: the page that takes it ([redirectUrl]). */
internal data class Payment(
    val purchaseId: PurchaseId,
    val invoiceId: InvoiceId,
    val redirectUrl: Url,
    val iframeUrl: Url? = null,
) {
    /** A new card's payment as the server answers it: its checkout page. */
    data class NewCard(val checkoutUrl: Url, val purchaseId: PurchaseId, val invoiceId: InvoiceId, val purchaseType: PurchaseType)
}

/**
 * Cleared to null by ClearCachedPaymentDataUseCase together with the product purchase.
 */
internal class ApplicationPurchaseHolder {
    /**
     * Volatile, so a write made on the io thread is seen by readers on the main thread.
     */
    @Volatile
    var applicationPurchase: ApplicationPurchase? = null
}

/**
 * The product purchase last loaded by loadProductPurchase; PurchaseCheckingPresenter and the
 * purchase screen's model read it to name the purchase in failure results.
 */
internal class ProductPurchaseHolder {
    @Volatile
    var productPurchase: ProductPurchase? = null

    /** The purchase is sold under the developer's brand alone (no store logo). */
    @Volatile
    var whiteLabel: Boolean = false
}

/** The purchase the pay sheet works on: made on the server, read back, and its payment methods. */
internal class PurchaseRepository(
    private val sessionInteractor: PaymentSessionInteractor,
    private val purchaseMapper: PurchaseMapper,
) {
    /**
     * Each repository instance owns one pair of holders, so every user of the same repository
     * shares this state.
     */
    val applicationPurchaseHolder = ApplicationPurchaseHolder()
    val productPurchaseHolder = ProductPurchaseHolder()

    fun createProductPurchase(productId: ProductId, purchaseType: PurchaseType): Single<PurchaseId> {
        // Only PurchaseType.Subscription is sent as "SUBSCRIPTION"; every other purchase type goes
        // as "ONE_STEP".
        val body = JSONObject().put("purchaseType", if (purchaseType is PurchaseType.Subscription) "SUBSCRIPTION" else "ONE_STEP")
        // The answer's purchase id goes through PurchaseIdResponseMapper and is then wrapped in a
        // PurchaseId.
        return sessionInteractor.request(
            FallbackHostProvider.PRODUCTION_BASE_URL,
            HttpRequest.Post("api/v1/purchases/products/${productId.value}", emptyMap(), body.toString()),
        ).map(PurchaseIdResponseMapper(this)).map { PurchaseId(it.purchaseId) }
    }

    fun loadProductPurchase(purchaseId: PurchaseId): Single<ProductPurchase> =
        sessionInteractor.request(FallbackHostProvider.PRODUCTION_BASE_URL, PurchaseStatusRequest(purchaseId).invoke())
            .map { response ->
                val json = JSONObject(response.body).getJSONObject("body")
                // A missing metaData or flag reads as false. The flag is stored before the
                // purchase is mapped, so it is already updated if the mapping below throws.
                productPurchaseHolder.whiteLabel = json.optJSONObject("metaData")?.optBoolean("whiteLabel") ?: false
                // The holder's purchase is set in the next step only after this mapping returns,
                // so a failed parse leaves the previous purchase in place.
                purchaseMapper.toPurchase(toProductPurchaseDto(json))
            }
            .map { purchase -> purchase.also { productPurchaseHolder.productPurchase = it } }

    private fun toProductPurchaseDto(json: JSONObject): ProductPurchaseDto {
        // isNull is true both for a JSON null and for an absent key, so either case yields null
        // instead of throwing.
        fun JSONObject.stringOrNull(key: String): String? = if (isNull(key)) null else getString(key)
        val product = json.getJSONObject("product")
        // optJSONArray returns null when the key is absent, which leaves subscriptionTariffs null
        // rather than an empty list.
        val tariffs = product.optJSONArray("subscriptionTariffs")
        // Unlike the whiteLabel read above, metaData is required here; getJSONObject throws
        // JSONException when it is missing.
        val metaData = json.getJSONObject("metaData")
        return ProductPurchaseDto(
            purchaseId = json.getString("purchaseId"),
            invoiceId = json.getString("invoiceId"),
            orderId = json.stringOrNull("orderId"),
            amountLabel = json.getString("amountLabel"),
            basePrice = json.getInt("basePrice"),
            amount = json.getInt("amount"),
            purchaseStatus = json.getString("purchaseStatus"),
            purchaseTime = json.getString("purchaseTime"),
            productType = json.getString("productType"),
            purchaseType = json.getString("purchaseType"),
            developerPayload = json.stringOrNull("developerPayload"),
            quantity = json.getInt("quantity"),
            productInfo = ProductInfoDto(
                id = product.getString("productId"),
                title = product.getString("title"),
                imageUrl = product.getString("url"),
                subscriptionTariffs = tariffs?.let {
                    // Builds the list in array order, index 0 first, so tariff order follows the
                    // server's.
                    List(it.length()) { index ->
                        val tariff = it.getJSONObject(index)
                        // Every tariff must carry all four fields; a missing or non-integer price
                        // throws JSONException.
                        SubscriptionTariffDto(tariff.getInt("price"), tariff.getString("periodType"), tariff.getInt("periodCount"), tariff.getString("offerType"))
                    }
                },
            ),
            metaDataDto = PurchaseCreationMetaDataDto(
                sandbox = metaData.optBoolean("sandbox"),
                whiteLabel = metaData.optBoolean("whiteLabel"),
                paymentFlow = metaData.stringOrNull("paymentFlow"),
            ),
        )
    }
}

/** Starts payments on the server (`api/v1/purchases/{id}/payment`). */
internal class PaymentRepository(
    private val sessionInteractor: PaymentSessionInteractor,
    private val paymentDtoMapper: PaymentDtoMapper,
) {
    /**
     * The checkout URL becomes the payment's redirectUrl, and iframeUrl stays at its null default.
     */
    fun createCardPayment(purchaseId: PurchaseId, successUrl: Url, failureUrl: Url, sdkTheme: SdkTheme): Single<Payment> =
        createPaymentDto(purchaseId, "CARD", successUrl, failureUrl, sdkTheme)
            .map(PaymentWithNewCardMapper(paymentDtoMapper))
            .map { Payment(it.purchaseId, it.invoiceId, redirectUrl = it.checkoutUrl) }

    /**
     * checkNotNull throws IllegalStateException, for example with the message "No payment URL for
     * SBP", when the server answers without a paymentUrl.
     */
    fun createPayment(purchaseId: PurchaseId, paymentMethod: String, successUrl: Url, failureUrl: Url, sdkTheme: SdkTheme): Single<Payment> =
        createPaymentDto(purchaseId, paymentMethod, successUrl, failureUrl, sdkTheme).map { dto ->
            Payment(
                purchaseId = PurchaseId(dto.purchaseId),
                invoiceId = InvoiceId(dto.invoiceId),
                redirectUrl = Url(checkNotNull(dto.paymentUrl) { "No payment URL for $paymentMethod" }),
            )
        }

    /** Pays from the mobile phone account: the server answers with the page that confirms it. */
    fun payPurchaseWithMobilePhone(successUrl: Url, failureUrl: Url, sdkTheme: SdkTheme, purchaseId: PurchaseId): Single<PurchaseWithMobilePhone> =
        createPaymentDto(purchaseId, "MOBILE", successUrl, failureUrl, sdkTheme).map { dto ->
            val url = dto.paymentUrl?.takeIf(String::isNotBlank)
                ?: throw RuStorePaymentException.RuStorePaymentCommonException("The payment URL for mobile phone is invalid")
            // Unlike createPayment, an empty or blank URL is rejected here too, with
            // RuStorePaymentCommonException.
            PurchaseWithMobilePhone(PurchaseId(dto.purchaseId), InvoiceId(dto.invoiceId), paymentDtoMapper.purchaseTypeMapper.map(dto.purchaseType), Url(url))
        }

    /** The server's answer as it is: [PaymentDto.paymentUrl] is null when no page has to be shown. */
    fun createPaymentDto(
        purchaseId: PurchaseId,
        paymentMethod: String,
        successUrl: Url,
        failureUrl: Url,
        sdkTheme: SdkTheme,
        extra: Map<String, String> = emptyMap(),
    ): Single<PaymentDto> {
        // The three fixed keys are put first.
        val body = JSONObject()
            .put("paymentMethod", paymentMethod)
            .put("successUrl", successUrl.value)
            .put("failureUrl", failureUrl.value)
        // Extras are put after the fixed keys, and JSONObject.put replaces existing keys, so an
        // extra named "successUrl" overrides the URL given.
        extra.forEach { (key, value) -> body.put(key, value) }
        // The theme goes in the Sdk-UI-Theme header as the enum's name, for example "LIGHT".
        return sessionInteractor.request(
            FallbackHostProvider.PRODUCTION_BASE_URL,
            HttpRequest.Post("api/v1/purchases/${purchaseId.value}/payment", mapOf("Sdk-UI-Theme" to sdkTheme.name), body.toString()),
        ).map { response ->
            val json = JSONObject(response.body).getJSONObject("body")
            // A paymentUrl that is absent or JSON null becomes null; purchaseStatus and
            // purchaseType are required.
            PaymentDto(
                purchaseId = json.getString("purchaseId"),
                invoiceId = json.getString("invoiceId"),
                paymentUrl = if (json.isNull("paymentUrl")) null else json.getString("paymentUrl"),
                purchaseStatus = json.getString("purchaseStatus"),
                purchaseType = json.getString("purchaseType"),
            )
        }
    }
}

/** Where the payment page sends the user back to after a payment. */
internal class SuccessUrlRepository {
    /**
     * Always returns the same fixed URL, built as a new Url on each call.
     */
    fun get(): Url = Url("https://payments.example/payment/redirect/success")
}

/**
 * The counterpart for failed payments; it is sent as failureUrl in the payment request.
 */
internal class FailureUrlRepository {
    fun get(): Url = Url("https://payments.example/payment/redirect/fail")
}
