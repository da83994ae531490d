package com.yandex.mobile.ads.instream

import android.content.Context

import yads.AdType
import yads.InstreamAdLoadListenerAdapter
import yads.InstreamAdLoadResultConverter
import yads.InstreamAdLoaderModule
import yads.InstreamAdRequestConfiguration
import yads.LoadResultFailure
import yads.LoadResultSuccess
import yads.SdkEnvironmentModule
import yads.SdkServiceLocator

/**
 * Loads instream ads.
 */
public class InstreamAdLoader(context: Context) {

    /**
     * Falls back to the given context when applicationContext is null, so the converter and
     * adapters never get null.
     */
    private val applicationContext: Context = context.applicationContext ?: context
    private val sdkEnvironmentModule = SdkEnvironmentModule.getInstance(context)
    /**
     * The controller is built once per loader, so cancelLoading stops only requests started
     * through this instance.
     */
    private val adLoadingController = InstreamAdLoaderModule(
        SdkServiceLocator.createComponent(context, sdkEnvironmentModule),
    ).createAdLoadingController()

    private val adLoadResultConverter = InstreamAdLoadResultConverter(applicationContext)

    /**
     * Cancels ad loading process for all loaded ad instances of this class.
     */
    public fun cancelLoading() {
        adLoadingController.cancelAllAdRequests()
    }

    /**
     * Loads an ad with the given [InstreamAdRequest].
     *
     * @param configuration The config of the ad to load.
     * @return See [InstreamAdLoadResult] for possible results.
     */
    public suspend fun loadAd(configuration: InstreamAdRequest): InstreamAdLoadResult {
        // Both loadAd overloads wrap the request with the INSTREAM_AD type so the two paths build
        // the same configuration.
        val request = InstreamAdRequestConfiguration(configuration, AdType.INSTREAM_AD)
        return when (val result = adLoadingController.loadAdSuspend(request)) {
            is LoadResultSuccess -> InstreamAdLoadResult.Success(
                adInfo = adLoadResultConverter.convertSuccessfulResult(
                    adInfo = result.value,
                ),
            )
            is LoadResultFailure -> {
                // The internal error is wrapped in the public error type, so callers never see the
                // internal failure class.
                InstreamAdLoadResult.Failure(
                    error = InstreamAdRequestError(result.error),
                )
            }
        }
    }

    /**
     * Loads an ad with the given [InstreamAdRequest].
     *
     * The [listener] is notified of the load result.
     */
    public fun loadAd(configuration: InstreamAdRequest, listener: InstreamAdLoadListener) {
        val request = InstreamAdRequestConfiguration(configuration, AdType.INSTREAM_AD)
        // The adapter turns internal callbacks into calls on the public listener, using the
        // application context.
        adLoadingController.loadAd(request, InstreamAdLoadListenerAdapter(applicationContext, listener))
    }
}
