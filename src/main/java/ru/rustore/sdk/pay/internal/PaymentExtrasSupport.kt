package ru.rustore.sdk.pay.internal

import android.content.Context
import android.location.Geocoder
import android.location.Location
import android.telephony.TelephonyManager
import java.util.Locale
import ru.rustore.sdk.pay.model.PurchaseId
import ru.rustore.sdk.pay.model.SdkTheme
import ru.rustore.sdk.reactive.single.Single
import ru.rustore.sdk.reactive.subject.MutableSubject

/** The payment extras of the purchase on the pay sheet: how they are read, and where they go. */
internal class PaymentExtrasRepository(
    val responseParser: ResponseParser2,
    val mapper: PaymentExtrasMapper,
) {
    /**
     * Subscribers get the extras as they are emitted.
     */
    val paymentExtrasFlow = MutableSubject<PaymentExtras>()
}

/** Reads the extras response: the country codes its request carries, and its deserializers. */
internal class ResponseParser2(
    val countryCodeProviders: CountryCodeProviders,
    val paymentOptionsDeserializer: PaymentOptionsDeserializer,
)

/** Maps the extras as read ([PaymentMethodsState]) to [PaymentExtras]; see [PaymentExtrasMapper2]. */
internal class PaymentExtrasMapper(
    val paymentMethodMapper: PaymentMethodMapper,
    val crashReporter: CrashReporter,
    val discountMapper: CouponsDtoMapper,
)

/** The extras response as read: the methods, the purchase's discounts and the PSP consent status. */
internal data class PaymentMethodsState(
    val paymentMethods: PaymentMethodsData,
    val discount: DiscountDto?,
    val consentStatus: String?,
)

/** The methods offered and the one the server selects (the one used last). */
internal data class PaymentMethodsData(
    val methods: List<PaymentMethodDto>,
    val defaultMethod: PaymentMethodDto?,
)

/** Reads a payment method entry of the extras. */
internal class PaymentMethodsDeserializer

/** Reads the `discount` of the extras, in the form of the purchase's discounts (`.../discounts`). */
internal class DiscountDeserializer(private val repository: DiscountRepository) {
    /**
     * The extras' discount has the same shape as the purchase's discounts, so the repository's
     * reader is reused.
     */
    fun deserialize(json: org.json.JSONObject): DiscountDto = repository.toDto(json)
}

/** The payment methods last offered on the sheet. */
internal class PaymentMethodsRepository {
    /**
     * Starts empty until methods are offered.
     */
    @Volatile
    var paymentMethods: List<PaymentMethod> = emptyList()
}

/** The method the server names as used last, if it is offered now. */
internal class LastUsedPaymentMethodRepository {
    /**
     * Null when the server names none, or when the named one isn't offered.
     */
    @Volatile
    var lastUsedPaymentMethod: PaymentMethod? = null

    val lastUsedFlow = MutableSubject<PaymentMethod?>()
}

/** Whether an app (such as SberBank's, for SberPay) is installed. */
internal class AppInstallationStatusRepository(val source: PackageInstallChecker)

/** The country codes the extras request reads: the device's SIM. */
internal class TelephonyInfo(private val context: Context) {
    /**
     * Null when the telephony service is absent. simCountryIso may be empty when there is no SIM.
     */
    val countryCode: String?
        get() = (context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager)?.simCountryIso
}

/** The device locale's country; the extras request reads it from [Locale.getDefault] as it is sent. */
internal class LocaleCountryCodeProvider

/** The country of a place, as the platform geocoder names it; null when it can't tell. */
internal class CountryCodeByCoordinatesProvider(private val context: Context) {
    /**
     * getFromLocation with a result list is deprecated on newer platforms, which the suppression
     * covers. runCatching turns the geocoder's failures (e.g. no service) into null. Only one
     * result is asked for.
     */
    @Suppress("DEPRECATION")
    fun getCountryCode(location: Location): String? = runCatching {
        Geocoder(context, Locale.US).getFromLocation(location.latitude, location.longitude, 1)
            ?.firstOrNull()?.countryCode
    }.getOrNull()
}

internal typealias LocationCountryCodeProvider = LocationCountryCodeResolver

/** The device's best last known place (null when unknown or not allowed). */
internal class LocationCountryCodeRequest(private val provider: LocationCountryCodeProvider) : () -> Location? {
    /**
     * Null when no place is known or it may not be read.
     */
    override fun invoke(): Location? = LocationCountryCodeResolver.getBestLastKnownLocation(provider)
}

/** The country of that place. */
internal class LocationCountryCodeMapper(private val provider: LocationCountryCodeProvider) : (Location?) -> Single<String?> {
    /**
     * With no location, the geocoder is never called. The lookup blocks on the subscriber's
     * thread.
     */
    override fun invoke(location: Location?): Single<String?> =
        Single.from { location?.let(provider.countryCodeByCoordinatesProvider::getCountryCode) }
}

/** A country code that can't be had is no country code. */
internal object ErrorFallback : (Throwable) -> String? {
    /**
     * A failed country lookup leaves the code null instead of failing the extras request.
     */
    override fun invoke(error: Throwable): String? = null
}

/** The extras request of the purchase, with the country code found. */
internal class PaymentExtrasLoader(
    private val countryCodeProviders: CountryCodeProviders,
    private val purchaseId: PurchaseId,
    private val theme: SdkTheme,
) : (String?) -> Single<HttpRequest.Get> {
    /**
     * The request is built when the Single is subscribed.
     */
    override fun invoke(countryCode: String?): Single<HttpRequest.Get> =
        Single.from(GetPurchaseExtrasRequestFactory(purchaseId, theme, countryCode, countryCodeProviders))
}

/** Sends a request in the session. */
internal class RequestFactoryMapper(private val requestFactory: RequestFactory) : (HttpRequest) -> Single<ApiResponse> {
    /**
     * Always the production base. The HTTP client rewrites it to the configured host.
     */
    override fun invoke(request: HttpRequest): Single<ApiResponse> =
        requestFactory.request(FallbackHostProvider.PRODUCTION_BASE_URL, request)
}

/** Reads a purchase's price and the discounts on it (`basePrice`, `discounts`). */
internal typealias PurchaseDiscountDtoDeserializer = PriceInfoJsonParser
