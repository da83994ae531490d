/*
 * Creates the RuStore pay client by initializing the shared PayComponent, starting a background
 * SDK report and returning the client held by that component.
 */
package ru.rustore.sdk.pay

import android.content.Context
import ru.rustore.sdk.pay.internal.PayComponent
import ru.rustore.sdk.pay.model.ConsoleApplicationId
import ru.rustore.sdk.reactive.core.Dispatchers
import ru.rustore.sdk.reactive.single.Single
import ru.rustore.sdk.reactive.single.onErrorReturn
import ru.rustore.sdk.reactive.single.subscribe
import ru.rustore.sdk.reactive.single.subscribeOn

public class RuStorePayClientProvider {
    public fun provide(
        applicationContext: Context,
        consoleApplicationId: ConsoleApplicationId,
        internalConfig: Map<String, Any>? = null,
    ): RuStorePayClient {
        // Runs first, because the report task and payClient below both read from PayComponent
        // after this initialization.
        PayComponent.init(
            applicationContext = applicationContext,
            consoleApplicationId = consoleApplicationId,
            internalConfig = internalConfig,
        )

        // Отправка информации о SDK в фоне, ошибки игнорируются
        Single.from { PayComponent.getInstance().sdkInfoReporter.value.report() }
            .subscribeOn(Dispatchers.io)
            .onErrorReturn { }
            .subscribe(onSuccess = { })

        // Returned right away; the report started above does not block it.
        return PayComponent.payClient.value
    }
}
