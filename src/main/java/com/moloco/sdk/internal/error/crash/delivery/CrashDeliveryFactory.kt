/*
 * Builds the crash delivery objects from a Context: a scheduler that turns stored reports into
 * background work, and a sender that makes one upload attempt. Both use a repository backed by the
 * crash report database and the service locator's dispatcher. The two providers are replaceable
 * function references, and each call constructs new delivery objects instead of caching them.
 */
package com.moloco.sdk.internal.error.crash.delivery

import android.content.Context
import com.moloco.sdk.acm.recorder.MetricsRecorder
import com.moloco.sdk.internal.android_context.AndroidContextInitializer
import com.moloco.sdk.internal.error.crash.CrashMetrics
import com.moloco.sdk.internal.error.crash.data.CrashReportRepository
import com.moloco.sdk.internal.error.crash.data.CrashReportRepositoryImpl
import com.moloco.sdk.internal.error.crash.data.local.CrashReportDb
import com.moloco.sdk.internal.error.crash.data.local.CrashReportLocalDataSourceImpl
import com.moloco.sdk.internal.error.crash.data.network.CrashReportNetworkDataSource
import com.moloco.sdk.internal.error.crash.data.network.SentryDsn
import com.moloco.sdk.internal.services.DeviceInfoProvider
import com.moloco.sdk.internal.services.NetworkMonitor
import com.moloco.sdk.service_locator.ServiceLocator
import com.moloco.sdk.xenoss.sdkdevkit.android.persistenttransport.PersistentTransport
import io.ktor.client.HttpClient

internal object CrashDeliveryFactory {
    // Replaceable providers for the scheduler and the report sender.
    @Volatile
    internal var schedulerProvider: (Context) -> CrashReportScheduler = ::createDelivery

    @Volatile
    internal var deliveryProvider: (Context) -> CrashDeliverer = ::createReportSender

    private fun createDelivery(context: Context): CrashReportDelivery =
        CrashReportDelivery(PersistentTransport(context), createRepository(context))

    /**
     * The base URL is resolved again each time the lambda runs, not once at construction; network
     * checks and outcome reporting go through small function adapters.
     */
    internal fun createReportSender(context: Context): CrashReportSender =
        CrashReportSender(
            repository = createRepository(context),
            networkSource = CrashReportNetworkDataSource(
                httpClient = createHttpClient(context),
                sentryAuth = SentryDsn.parse("")?.authHeader,
            ),
            baseUrlProvider = { resolveBaseUrl(context) },
            networkAvailable = NetworkAvailabilityRef(NetworkMonitor(context)),
            dispatcher = ServiceLocator.DispatcherModule.dispatcherProvider(),
            outcomeListener = ReportOutcomeRef(CrashMetrics(MetricsRecorder.withNoMediation())),
        )

    internal fun resolveBaseUrl(context: Context): String =
        DeviceInfoProvider(context).invoke().baseUrl()

    internal fun createHttpClient(context: Context): HttpClient {
        // If the service locator lookup throws, the Android context is initialized from the
        // application context and the lookup is tried once more; a second failure propagates to
        // the caller.
        return runCatching { ServiceLocator.HttpClientModule.httpClient() }.getOrElse {
            AndroidContextInitializer.initialize(context.applicationContext)
            ServiceLocator.HttpClientModule.httpClient()
        }
    }

    private fun createRepository(context: Context): CrashReportRepository =
        CrashReportRepositoryImpl(
            localDataSource = CrashReportLocalDataSourceImpl(CrashReportDb.getInstance(context).crashReportDao),
            dispatcher = ServiceLocator.DispatcherModule.dispatcherProvider(),
        )
}
