package ru.rustore.sdk.pay.internal

import android.content.Context
import ru.rustore.sdk.pay.RuStorePayClient
import ru.rustore.sdk.pay.model.ConsoleApplicationId
import ru.rustore.sdk.pay.model.RuStorePaymentException
import ru.rustore.sdk.user.profile.UserProfileProvider

/**
 * Wires the pay SDK's dependencies as lazy providers on top of ServiceLocator, so nothing is built
 * until first read and each provider builds its value at most once per component.
 */
internal class PayComponent(
    context: Context,
    consoleApplicationId: ConsoleApplicationId,
    clientFlag: Map<String, Any>,
) : ServiceLocator(context, consoleApplicationId, clientFlag) {

    /**
     * Every component hands out the same companion-level client, so the client outlives any single
     * PayComponent instance.
     */
    val clientProvider = lazy { sharedClient.value }

    val paymentStateStoreProvider = lazy {
        PaymentStateStore()
    }

    val resultStoreProvider = lazy {
        ResultStore()
    }

    val serviceAggregatorProvider = lazy {
        ServiceAggregator.create(
            bindingElements = services.value,
        )
    }

    val repositoryProvider = lazy {
        SessionRepository(
            tokenUrlHolder = tokenUrlHolder.value,
            sessionStorage = sessionStorage.value,
            userInfo = userProfileProvider.value,
            deviceInfoProvider = deviceInfoProvider.value,
            consents = consents.value,
            packageInfoProvider = packageInfoProvider.value,
            sessionUrlHolder = sessionUrlHolder.value,
        )
    }

    /**
     * Reading this forces repositoryProvider and, through it, userProfileProvider, so the first
     * access builds the whole session chain.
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

    companion object {
        internal val instanceHolder = Lazy2<PayComponent>()

        /**
         * Shared across all PayComponent instances. Each logger, tracer and coupon dependency is
         * wrapped in lazy, so creating the client does not create them.
         */
        internal val sharedClient = lazy {
            RuStorePayClient(
                purchaseLoggerDataSource = lazy(PurchaseLoggerDataSourceProvider.instance),
                requestPurchaseEventLoggerDataSource = lazy(RequestPurchaseEventLoggerDataSourceProvider.instance),
                purchaseEventLoggerDataSource = lazy(PurchaseEventLoggerDataSourceProvider.instance),
                pauseSubscriptionEventLoggerDataSource = lazy(PauseSubscriptionEventLoggerDataSourceProvider.instance),
                debugTracer = lazy(DebugTracerProvider.instance),
                couponInteractor = lazy(CouponInteractorProvider.instance),
            )
        }

        // Waits until initialization has finished, then returns the created instance or rethrows its failure.
        fun getInstance(): PayComponent {
            // Reading before initialization starts fails fast here rather than blocking forever on
            // the latch below.
            if (!instanceHolder.isInitialized) {
                throw RuStorePaymentException.RuStorePayClientNotCreated(
                    "To get an instance of the RuStorePayClient, you must first initialize it",
                )
            }
            // Blocks the calling thread until initialization has finished, so this should not be
            // called where blocking is unacceptable.
            instanceHolder.latch.await()
            instanceHolder.error?.let { throw it }
            // When no error was recorded, a null value here means the holder's contract was
            // broken, and this throws IllegalStateException.
            return checkNotNull(instanceHolder.value)
        }
    }
}
