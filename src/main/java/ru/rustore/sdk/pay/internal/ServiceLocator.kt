/*
 * Builds the pay SDK's object graph on demand. Almost every dependency is a Lazy, made on its
 * first `.value` and reused after that for this ServiceLocator; navigator is delegated with `by
 * lazy` instead. FallbackHostProvider, built from internalConfig, goes to HttpClient both directly
 * and through FallbackHostRequestExecutor. HttpClient gets signatureRepositoryHolder, which needs
 * keysRepository, which needs httpClient. HttpClient and KeysRepository are handed these as Lazy
 * objects rather than values, so neither has to exist when the other is created.
 */
package ru.rustore.sdk.pay.internal

import android.content.Context
import ru.rustore.sdk.pay.CouponInteractor
import ru.rustore.sdk.pay.IntentInteractor
import ru.rustore.sdk.pay.model.ConsoleApplicationId
import ru.rustore.sdk.pay.model.PackageName

/**
 * The pay SDK's dependencies, each built on first read. [internalConfig] carries the settings the
 * client is made with: `pay_api_url` (the pay API in place of the production host) and
 * `pay_api_fallback_url` (the host tried after a certificate error).
 */
internal open class ServiceLocator(
    val context: Context,
    val consoleApplicationId: ConsoleApplicationId,
    val internalConfig: Map<String, Any>,
) {
    val crashReporter = lazy { CrashReporter() }

    val services = lazy { listOf(PackageName("ru.sberbankmobile")) }

    val fallbackHostDataSource = lazy { FallbackHostDataSource() }

    /**
     * If either key is missing from internalConfig, that host is null. toString() lets the map
     * hold a value of any type.
     */
    val fallbackHostProvider = lazy {
        FallbackHostProvider(
            apiUrl = internalConfig[API_URL]?.toString(),
            fallbackUrl = internalConfig[FALLBACK_API_URL]?.toString(),
        )
    }

    /**
     * The explicit Lazy types here and on signatureRepositoryHolder let Kotlin type the httpClient
     * → signatureRepositoryHolder → keysRepository → httpClient cycle.
     */
    val httpClient: Lazy<HttpClient> = lazy {
        HttpClient(
            hostProvider = fallbackHostProvider.value,
            hostResolver = HostResolver(),
            fallbackExecutor = FallbackHostRequestExecutor(
                CertificateErrorMapper(),
                fallbackHostProvider.value,
                fallbackHostDataSource.value,
            ),
            signatureRepositoryHolder = signatureRepositoryHolder,
        )
    }

    /**
     * It receives the httpClient Lazy itself, not its value, so building this does not build the
     * client.
     */
    val keysRepository = lazy { KeysRepository(KeyStorage(), httpClient) }

    val signatureRepositoryHolder: Lazy<SignatureRepositoryHolder> = lazy {
        SignatureRepositoryHolder(
            publicKeyProvider = PublicKeyProvider(GetPublicKeyUseCase(keysRepository.value), JavaPublicKeyFactory()),
            crashReporter = crashReporter.value,
        )
    }

    /** Runs the pay API calls (purchases and their invoices). */
    val invoiceInteractor = lazy { httpClient.value }

    val activeSessionDataSource = lazy { ActiveSessionDataSource() }

    val cachedAnonymousSessionDataSource = lazy { CachedAnonymousSessionDataSource() }

    val cachedWebSessionDataSource = lazy { CachedWebSessionDataSource() }

    val purchaseBrandingDataSource = lazy { PurchaseBrandingDataSource() }

    val anonymousSessionRepository = lazy {
        AnonymousSessionRepository(httpClient.value, AppInfoProvider(context), LocalUserIdDataSource(context))
    }

    val sdkInfoReporter = lazy {
        SdkInfoReporter(SdkInfoProvider(SdkNameDataSource(), SdkTypeDataSource(context), SdkVersionDataSource()))
    }

    val activePurchaseRepository = lazy { ActivePurchaseRepository(PurchaseDataSource()) }

    val sdkThemeRepository = lazy { SdkThemeRepository() }

    /**
     * Because it is delegated with `by lazy`, reads return the Navigator itself. The same instance
     * goes to PurchaseResultRepository.
     */
    val navigator: Navigator by lazy { Navigator(context) }

    val paySheetAnalytics = lazy { PaySheetAnalytics(AnalyticsSender(), GeneralAnalyticsParametersFactory(consoleApplicationId)) }

    val paymentDataCache = lazy { PaymentDataCache() }

    val purchaseEventHub = lazy { PurchaseEventHub(PurchaseEventFlow()) }

    val intentInteractor = lazy { IntentInteractor() }

    val couponInteractor = lazy { CouponInteractor() }

    // Security check, SBP binding, bank apps, receipt and ERIP screens.
    val purchaseResultRepository = lazy { PurchaseResultRepository(navigator) }

    val webViewClientHandler = lazy { WebViewClientHandler() }

    /**
     * Each locator makes one validator, on first read. It reports through the same crashReporter
     * that signatureRepositoryHolder uses.
     */
    val sslErrorHandler = lazy {
        WebViewSslErrorHandler(CertificateChainValidator(RawResourceReader(context)), crashReporter.value)
    }

    /**
     * These are the keys fallbackHostProvider looks up in internalConfig.
     */
    companion object {
        const val API_URL = "pay_api_url"
        const val FALLBACK_API_URL = "pay_api_fallback_url"
    }
}
