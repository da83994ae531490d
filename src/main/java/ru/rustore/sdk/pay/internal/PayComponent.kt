/*
 * Holds the pay SDK's object graph as Kotlin lazies. Each object is built on its first read and
 * then shared with every provider of the same component that reads it. The companion keeps one
 * current component and one current RuStorePayClient. init replaces both when its arguments
 * change, and getInstance blocks its caller until the component started by init is ready.
 * ClientAccessor reads through a component taken from getInstance, so before init it fails the
 * same way.
 */
package ru.rustore.sdk.pay.internal

import android.content.Context
import ru.rustore.sdk.pay.PurchaseInteractor
import ru.rustore.sdk.pay.RuStorePayClient
import ru.rustore.sdk.pay.model.ConsoleApplicationId
import ru.rustore.sdk.pay.model.PurchaseType
import ru.rustore.sdk.pay.model.RuStorePaymentException
import ru.rustore.sdk.user.profile.UserProfileProvider

/**
 * The constructor parameters are not properties. The lazy initializers below capture context and
 * consoleApplicationId directly, and all three parameters are also passed to ServiceLocator.
 */
internal class PayComponent(
    context: Context,
    consoleApplicationId: ConsoleApplicationId,
    clientFlag: Map<String, Any>,
) : ServiceLocator(context, consoleApplicationId, clientFlag) {

    /**
     * Reads the companion's sharedClient at first access. If a later init swaps sharedClient, this
     * component keeps the client it saw first.
     */
    val clientProvider = lazy { sharedClient.value }

    /**
     * One store per component, shared by activePurchaseStateRepository and by the
     * ClearCachedPaymentDataUseCase in purchaseFlowDependencies.
     */
    val paymentStateStoreProvider = lazy {
        PaymentStateStore()
    }

    /**
     * The same store reaches both PurchaseResultHub, through purchaseResultSender, and
     * ObservePurchaseResultUseCase.
     */
    val resultStoreProvider = lazy {
        ResultStore()
    }

    val serviceAggregatorProvider = lazy {
        ServiceAggregator.create(
            bindingElements = services.value,
        )
    }

    /**
     * Its initializer reads userProfileProvider, which is declared below. That works because lazy
     * initializers only run at first read, after construction has finished.
     */
    val repositoryProvider = lazy {
        SessionRepository(
            remoteAuthorizedSessionDataSource = RemoteAuthorizedSessionDataSource(userProfileProvider.value),
            remoteUserProfileDataSource = RemoteUserProfileDataSource(),
            activeSessionDataSource = activeSessionDataSource.value,
            cachedAnonymousSessionDataSource = cachedAnonymousSessionDataSource.value,
            cachedWebSessionDataSource = cachedWebSessionDataSource.value,
            anonymousSessionRepository = anonymousSessionRepository.value,
            purchaseBrandingDataSource = purchaseBrandingDataSource.value,
        )
    }

    /**
     * Many providers below read this value. The first read builds the chain from here through
     * repositoryProvider to userProfileProvider.
     */
    val sessionInteractorProvider = lazy {
        PaymentSessionInteractor(
            invoiceInteractor = invoiceInteractor.value,
            repository = repositoryProvider.value,
        )
    }

    val userProfileProvider = lazy {
        UserInfoSource(
            context = context,
            userProfileProvider = UserProfileProvider(context),
        )
    }

    val purchaseStatusRepository = lazy { PurchaseStatusRepository(sessionInteractorProvider.value) }

    /**
     * paymentStatusSource wraps this same poller instance.
     */
    val purchaseStatusPoller = lazy {
        PurchaseStatusPoller(
            CurrentTimeMillisRepository(CurrentTimeMillisDataSource()),
            purchaseStatusRepository.value,
            activePurchaseRepository.value,
        )
    }

    val purchaseRepository = lazy {
        // One status mapper instance is shared by ProductInfoMapper and SubscriptionInfoMapper.
        val statusMapper = PurchaseStatusNameMapper()
        val purchaseMapper = PurchaseMapper(
            ProductTypeMapper(),
            ProductInfoMapper(statusMapper),
            SubscriptionInfoMapper(statusMapper, crashReporter.value),
            PurchaseTypeMapper(PurchaseType.Product.Consumable),
            PaymentFlowMapper(),
        )
        // This PurchaseRepository instance is the one handed to the updater, use cases, holders
        // and CancellationHandler further down.
        PurchaseRepository(sessionInteractorProvider.value, purchaseMapper)
    }

    /** The payment extras of the sheet's purchase, asked for with the device's country codes. */
    val purchaseRepository2 = lazy {
        val countryCodeProviders = CountryCodeProviders(
            sessionInteractorProvider.value,
            TelephonyInfo(context),
            LocaleCountryCodeProvider(),
            LocationCountryCodeResolver(context, CountryCodeByCoordinatesProvider(context)),
        )
        // discountRepository.value is read three times here. The lazy returns the same instance
        // each time, so the deserializer, the extras mapper (through its mapper) and
        // PurchaseRepository2 all share one DiscountRepository.
        PurchaseRepository2(
            PaymentExtrasRepository(
                ResponseParser2(countryCodeProviders, PaymentOptionsDeserializer(PaymentMethodsDeserializer(), DiscountDeserializer(discountRepository.value))),
                PaymentExtrasMapper(PaymentMethodMapper, crashReporter.value, discountRepository.value.mapper),
            ),
            discountRepository.value,
            PaymentMethodsRepository(),
            LastUsedPaymentMethodRepository(),
            AppInstallationStatusRepository(PackageInstallChecker(context)),
            sdkThemeRepository.value,
        )
    }

    /**
     * paymentDtoMapper is declared below, and the same mapper instance is also given to
     * savedCardPaymentRepository.
     */
    val paymentRepository = lazy { PaymentRepository(sessionInteractorProvider.value, paymentDtoMapper.value) }

    val loyaltyConfigProvider = lazy { LoyaltyConfigProvider(LoyaltyConfigDataSource(activeSessionDataSource.value), LoyaltyConfigMapper()) }

    /**
     * One DiscountRepository per component, also used by purchaseRepository2, paySheetDependencies
     * and discountSelectionInteractor. The crash reporter reaches both its status mapper and its
     * bonuses mapper.
     */
    val discountRepository = lazy {
        DiscountRepository(
            sessionInteractorProvider.value,
            CouponsDtoMapper(CouponsMapper(DateTimeMapper(), CouponStatusMapper(crashReporter.value)), BonusesStateMapper(crashReporter.value)),
        )
    }

    /**
     * Shared by paymentFlow, purchaseWithMobilePhoneUseCase, purchaseDependencies and
     * sbpBindingDependencies, all over the one PaymentStateStore.
     */
    val activePurchaseStateRepository = lazy { ActivePurchaseStateRepository(paymentStateStoreProvider.value) }

    /**
     * This build makes its own FailureUrlRepository, SuccessUrlRepository and
     * PurchaseEventRepository. Only the purchaseEventHub behind the event repository is shared
     * with other providers.
     */
    val paymentFlow = lazy {
        PaymentFlow(
            activePurchaseStateRepository = activePurchaseStateRepository.value,
            failureUrlRepository = FailureUrlRepository(),
            logger = crashReporter.value,
            paymentRepository = paymentRepository.value,
            purchaseEventRepository = PurchaseEventRepository(purchaseEventHub.value),
            sdkThemeRepository = sdkThemeRepository.value,
            successUrlRepository = SuccessUrlRepository(),
        )
    }

    val paymentDtoMapper = lazy { PaymentDtoMapper(PurchaseTypeMapper(PurchaseType.Product.Consumable), crashReporter.value) }

    val savedCardPaymentRepository = lazy {
        SavedCardPaymentRepository(paymentRepository.value, paymentDtoMapper.value, crashReporter.value)
    }

    /**
     * Takes the same set of dependencies as paymentFlow, but with fresh URL and event repositories
     * of its own.
     */
    val purchaseWithMobilePhoneUseCase = lazy {
        PurchaseWithMobilePhoneUseCase(
            activePurchaseStateRepository = activePurchaseStateRepository.value,
            failureUrlRepository = FailureUrlRepository(),
            logger = crashReporter.value,
            paymentRepository = paymentRepository.value,
            purchaseEventRepository = PurchaseEventRepository(purchaseEventHub.value),
            sdkThemeRepository = sdkThemeRepository.value,
            successUrlRepository = SuccessUrlRepository(),
        )
    }

    /**
     * Result events pass through the shared event hub and into a hub over the same ResultStore
     * that ObservePurchaseResultUseCase reads.
     */
    val purchaseResultSender = lazy { PurchaseResultSender(purchaseEventHub.value, PurchaseResultHub(resultStoreProvider.value)) }

    /**
     * PayActivityNavigator is built here from context rather than taken from navigator.
     */
    val purchaseFlowDependencies = lazy {
        PurchaseFlowDependencies(
            setActivePurchaseUseCase = SetActivePurchaseUseCase(activePurchaseRepository.value),
            observePurchaseResultUseCase = ObservePurchaseResultUseCase(resultStoreProvider.value),
            clearCachedPaymentDataUseCase = ClearCachedPaymentDataUseCase(
                paymentDataCache.value,
                paymentStateStoreProvider.value,
                purchaseRepository.value,
            ),
            sdkThemeRepository = sdkThemeRepository.value,
            payActivityNavigator = PayActivityNavigator(context),
            logger = crashReporter.value,
        )
    }

    val pspConsentRepository = lazy { PspConsentRepository(sessionInteractorProvider.value, PspConsentMapper()) }

    val getProductPurchaseUseCase = lazy { GetProductPurchaseUseCase(purchaseRepository.value) }

    val navigatorHolder6 = lazy { NavigatorHolder6(navigator) }

    val consentResultAnalytics = lazy {
        ConsentResultAnalytics(GeneralAnalyticsParametersFactory(consoleApplicationId), AnalyticsSender())
    }

    val purchaseInteractor = lazy { PurchaseInteractor(sessionInteractorProvider.value) }

    // Security check, SBP binding, bank apps, receipt and ERIP screens.
    val setPaymentTypeUseCase by lazy { SetPaymentTypeUseCase(PaymentTypeRepository(PaymentTypeDataSource())) }

    /**
     * by lazy properties return the built object itself, while the = lazy providers above hand out
     * the Lazy and their readers call .value.
     */
    val applicationPurchaseUpdater by lazy { ApplicationPurchaseUpdater(purchaseRepository.value) }

    val updateProductPurchaseTypeUseCase by lazy { UpdateProductPurchaseTypeUseCase(purchaseRepository.value) }

    val navigatorHolder by lazy { NavigatorHolder(navigator) }

    val browserLinks = lazy { BrowserLinks(navigator) }

    val cancellationHandler = lazy { CancellationHandler(sessionInteractorProvider.value, purchaseRepository.value, crashReporter.value) }

    val sessionProvider by lazy { SessionProvider(repositoryProvider.value) }

    /**
     * Its payment repository is an EripPaymentRepository layered over the shared
     * paymentRepository, purchaseRepository and theme repository.
     */
    val purchaseDependencies by lazy {
        PurchaseDependencies(
            activePurchaseStateRepository = activePurchaseStateRepository.value,
            eventHub = PurchaseEventRepository(purchaseEventHub.value),
            paymentRepository = EripPaymentRepository(paymentRepository.value, purchaseRepository.value, sdkThemeRepository.value),
            crashReporter = crashReporter.value,
        )
    }

    val purchaseRepositoryHolder by lazy { PurchaseRepositoryHolder(activePurchaseRepository.value) }

    val paymentRepositoryHolder by lazy { PaymentRepositoryHolder(purchaseRepository.value) }

    val sbpBindingDependencies by lazy {
        SbpBindingDependencies(activePurchaseStateRepository.value, PurchaseEventRepository(purchaseEventHub.value), sessionInteractorProvider.value)
    }

    val sbpResultSink by lazy { SbpResultSink(navigator) }

    val bonusesStateHolder by lazy { BonusesStateHolder() }

    val productInfoHolder by lazy { ProductInfoHolder() }

    val receiptInteractor = lazy { ReceiptInteractor(sessionInteractorProvider.value, navigator) }

    /**
     * Builds its own AnalyticsSender and parameters factory, separate from the ones
     * consentResultAnalytics builds.
     */
    val analyticsDependencies = lazy { AnalyticsDependencies2(GeneralAnalyticsParametersFactory(consoleApplicationId), AnalyticsSender()) }

    val getApplicationPurchaseUseCase by lazy { GetApplicationPurchaseUseCase(purchaseRepository.value) }

    val repositoryHolder2 by lazy { RepositoryHolder2(purchaseRepository.value) }

    val sbpPaymentFlow by lazy { SbpPaymentFlow(context, navigator, crashReporter.value) }

    val navigatorHolder4 by lazy { NavigatorHolder4(navigator) }

    val paymentStatusSource by lazy { PaymentStatusSource(purchaseStatusPoller.value) }

    val getBankAppsUseCase by lazy { GetBankAppsUseCase(sessionInteractorProvider.value) }

    /**
     * Receives discountRepository as a Lazy, not its value. The repository is only built once
     * something reads it through that Lazy.
     */
    val paySheetDependencies = lazy { PaySheetDependencies(discountRepository, paySheetAnalytics.value) }

    val discountSelectionInteractor = lazy { DiscountSelectionInteractor(discountRepository.value, DiscountParamsFactory(), paySheetAnalytics.value) }

    /** What the security check screen reads from the component. */
    class ClientAccessor(private val component: PayComponent) {
        /**
         * Each call reads the component's provider, so repeated calls return the same instance.
         */
        fun purchaseResultRepository() = component.purchaseResultRepository.value
        fun getProductPurchaseUseCase() = component.getProductPurchaseUseCase.value
        fun crashReporter() = component.crashReporter.value
        /**
         * captchaStateFactory and captchaSettings build new objects on every call. The settings
         * read the component's shared sdkThemeRepository.
         */
        fun captchaStateFactory() = CaptchaStateFactory(captchaSettings())
        fun captchaSettings() = CaptchaSettings(component.sdkThemeRepository.value)
        /**
         * A new AnalyticsSender and parameters factory are made on every call.
         */
        fun paySheetCaptchaAnalytics() = PaySheetCaptchaAnalytics(AnalyticsSender(), GeneralAnalyticsParametersFactory(component.consoleApplicationId))
        fun navigator() = component.navigator

        companion object {
            /**
             * Resolves the component through PayComponent.getInstance. Before init this throws
             * RuStorePayClientNotCreated; after init it waits until the component is built.
             */
            fun getInstance() = ClientAccessor(PayComponent.getInstance())
        }
    }

    companion object {
        @Volatile
        internal var instanceHolder = Lazy2<PayComponent>()

        /**
         * Read and written only inside init's synchronized block, and compared there using Triple
         * equality.
         */
        private var initArguments: Triple<Context, ConsoleApplicationId, Map<String, Any>>? = null

        /**
         * Builds the component on the io dispatcher. A call with the same arguments keeps the
         * component; other arguments (another app id or settings) start a new one and a new client.
         */
        fun init(
            applicationContext: Context,
            consoleApplicationId: ConsoleApplicationId,
            internalConfig: Map<String, Any>?,
        ) = synchronized(this) {
            // A null config is turned into an empty map first, so a null config and an empty map
            // count as the same arguments.
            val arguments = Triple(applicationContext, consoleApplicationId, internalConfig.orEmpty())
            // Returns early only when a component was already started and all three arguments
            // equal the last ones. A first call, or any changed argument, goes on to rebuild.
            if (instanceHolder.isInitialized && arguments == initArguments) return@synchronized
            initArguments = arguments
            // The holder and the client are both replaced before the new component is started.
            // Later getInstance and payClient calls reach the new pair, while anyone already
            // holding the old client keeps it.
            instanceHolder = Lazy2()
            sharedClient = newClient()
            // arguments.third is passed so that the component receives the non-null map.
            instanceHolder.init { PayComponent(applicationContext, consoleApplicationId, arguments.third) }
        }

        /** Where the receipt screen finds the component. */
        val resolver: Companion get() = this

        /** The component, once built (waits for it). */
        val instance: PayComponent
            /**
             * JvmName keeps the Java getter named instance(), because the default getInstance()
             * would clash with the companion's getInstance function.
             */
            @JvmName("instance") get() = getInstance()

        /** The client of the component in use. */
        val payClient: Lazy<RuStorePayClient> get() = sharedClient

        @Volatile
        internal var sharedClient = newClient()

        /**
         * Nothing is built until .value is read. Each interactor is itself lazy, so its provider
         * only runs on the client's first use of that interactor.
         */
        private fun newClient() = lazy {
            RuStorePayClient(
                purchaseInteractor = lazy(PurchaseInteractorProvider),
                intentInteractor = lazy(IntentInteractorProvider),
                userInteractor = lazy(UserInteractorProvider),
                subscriptionInteractor = lazy(SubscriptionInteractorProvider),
                couponInteractor = lazy(CouponInteractorProvider.instance),
            )
        }

        // Waits until initialization has finished, then returns the created instance or rethrows its failure.
        fun getInstance(): PayComponent {
            // Throws RuStorePayClientNotCreated when init has not started a component.
            if (!instanceHolder.isInitialized) {
                throw RuStorePaymentException.RuStorePayClientNotCreated(
                    "To get an instance of the RuStorePayClient, you must first initialize it",
                )
            }
            // Blocks the calling thread until the latch opens, including the main thread if called
            // there.
            instanceHolder.latch.await()
            // A failure recorded by the holder is rethrown on this call and on every later one.
            instanceHolder.error?.let { throw it }
            // checkNotNull throws IllegalStateException if the holder finished with neither a
            // value nor an error.
            return checkNotNull(instanceHolder.value)
        }
    }
}
