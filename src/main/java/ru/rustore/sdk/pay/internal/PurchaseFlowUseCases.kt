package ru.rustore.sdk.pay.internal

import android.content.Context
import android.content.Intent
import java.io.Serializable
import ru.rustore.sdk.pay.model.SdkTheme
import ru.rustore.sdk.reactive.observable.Observable
import ru.rustore.sdk.reactive.subject.MutableSubject

/** The theme the pay sheet is shown in. */
internal class SdkThemeRepository {
    /**
     * The theme is LIGHT until provideTheme is called. It is volatile so a theme set on one thread
     * is read by others.
     */
    @Volatile
    private var current: SdkTheme = SdkTheme.LIGHT

    /**
     * Without this name, the property's JVM getter would be getTheme() and clash with the function
     * below.
     */
    @get:JvmName("currentTheme")
    val theme: SdkTheme get() = current

    fun provideTheme(theme: SdkTheme) {
        current = theme
    }

    fun getTheme(): SdkTheme = current
}

/** Sets what the next purchase is for. */
internal class SetActivePurchaseUseCase(private val repository: ActivePurchaseRepository) {
    operator fun invoke(target: PurchaseTarget) {
        repository.dataSource.target.set(target)
    }
}

/** The purchase results, as the pay sheet publishes them. */
internal class ObservePurchaseResultUseCase(private val resultStore: ResultStore) {
    operator fun invoke(): Observable<PurchaseResult2> = resultStore.results.observe()
}

/** Forgets the payment data and state left by an earlier purchase. */
internal class ClearCachedPaymentDataUseCase(
    private val paymentDataCache: PaymentDataCache,
    private val paymentStateStore: PaymentStateStore,
    private val purchaseRepository: PurchaseRepository,
) {
    /**
     * This resets all four stores, so a later status failure names no earlier purchase.
     */
    operator fun invoke() {
        paymentDataCache.storage.data = null
        paymentStateStore.state = PaymentStates.Idle
        purchaseRepository.productPurchaseHolder.productPurchase = null
        purchaseRepository.applicationPurchaseHolder.applicationPurchase = null
    }
}

/** The payment data the pay sheet keeps while it is open. */
internal class PaymentDataCache(val storage: PaymentDataStorage = PaymentDataStorage())

internal class PaymentDataStorage {
    @Volatile
    var data: Serializable? = null
}

/** Where a payment stands: not started, or started on the server. */
internal sealed interface PaymentStates {
    object Idle : PaymentStates
    object StartedState : PaymentStates
}

/** Keeps the payment state of the purchase in progress. */
internal class ActivePurchaseStateRepository(private val store: PaymentStateStore) {
    fun update(state: PaymentStates) {
        store.state = state
    }
}

/** Sends the purchase's events (started, completed, ...) to whoever listens. */
internal class PurchaseEventFlow(val events: MutableSubject<PurchaseEvent> = MutableSubject())

internal class PurchaseEventRepository(private val hub: PurchaseEventHub) {
    fun update(event: PurchaseEvent) {
        hub.dataSource.events.emit(event)
    }
}

/** Opens the pay sheet's Activity. */
internal interface IPayActivityNavigator {
    fun startSubscriptionUpdateActivity(theme: SdkTheme)
}

internal class PayActivityNavigator(private val context: Context) : IPayActivityNavigator {
    override fun startSubscriptionUpdateActivity(theme: SdkTheme) {
        // FLAG_ACTIVITY_NEW_TASK is needed because the context may not be an Activity; without it,
        // startActivity from such a context throws. The theme travels as its enum name.
        context.startActivity(
            Intent(context, PayActivity::class.java)
                .putExtra("START_DESTINATION_TAG", "START_DESTINATION_SUBSCRIPTION_UPDATE")
                .putExtra(PayActivity.THEME_TAG, theme.name)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }
}
