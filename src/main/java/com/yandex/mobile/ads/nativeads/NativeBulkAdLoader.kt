package com.yandex.mobile.ads.nativeads

import android.content.Context

import com.yandex.mobile.ads.common.AdRequest

import yads.CoreAdType
import yads.CoreNativeAdLoader
import yads.LoadResultFailure
import yads.LoadResultSuccess
import yads.NativeBulkAdLoadListenerAdapter
import yads.NativeBulkAdLoadResultConverter
import yads.SdkEnvironmentModule
import yads.toLocal

/**
 * A class for loading multiple ads in one request.
 */
public class NativeBulkAdLoader(context: Context) {

    private val sdkEnvironmentModule = SdkEnvironmentModule.getInstance(context)
    /**
     * All bulk loads from this instance share one core loader typed NATIVE, so cancelLoading
     * cancels them all at once.
     */
    private val coreNativeAdLoader = CoreNativeAdLoader(
        context = context,
        sdkEnvironmentModule = sdkEnvironmentModule,
        type = CoreAdType.NATIVE,
    )

    private val nativeAdRequestConfigurationConverter = NativeAdRequestConfigurationConverter()
    private val adLoadResultConverter = NativeBulkAdLoadResultConverter()

    /**
     * Cancels ad loading process for all loaded ad instances of this class.
     */
    public fun cancelLoading() {
        coreNativeAdLoader.cancelAdLoading()
    }

    /**
     * Loads multiple ad data chunks with a given [AdRequest].
     *
     * @param adRequest An ad request.
     * @param adsCount The number of ads to load.
     * @param nativeAdOptions see [NativeAdOptions]
     * @return See [NativeBulkAdLoadResult] for possible results.
     */
    public suspend fun loadAds(
        adRequest: AdRequest,
        adsCount: Int,
        nativeAdOptions: NativeAdOptions,
    ): NativeBulkAdLoadResult {
        // Options are merged into the request here, before loading, because the core loader takes
        // only the combined configuration.
        val configuration = nativeAdRequestConfigurationConverter.convert(adRequest, nativeAdOptions)
        // adsCount is passed through unchecked; this method does not validate zero or negative
        // counts.
        return when (val result = coreNativeAdLoader.loadBulkAdsSuspend(configuration, adsCount)) {
            is LoadResultSuccess ->  {
                NativeBulkAdLoadResult.Success(
                    adDataList = adLoadResultConverter.convert( adDataList = result.value),
                )
            }
            is LoadResultFailure -> {
                // Failures are turned into the public error type with toLocal, so no internal
                // error object reaches the caller.
                NativeBulkAdLoadResult.Failure(
                    error = result.error.toLocal(),
                )
            }
        }
    }

    /**
     * Loads multiple ad data chunks with a given [AdRequest].
     *
     * @param adRequest An ad request.
     * @param adsCount The number of ads to load.
     * @return See [NativeBulkAdLoadResult] for possible results.
     */
    public suspend fun loadAds(
        adRequest: AdRequest,
        adsCount: Int,
    ): NativeBulkAdLoadResult {
        // Delegates with default NativeAdOptions, so both suspend overloads behave the same apart
        // from the options.
        return loadAds(
            adRequest = adRequest,
            adsCount = adsCount,
            nativeAdOptions = NativeAdOptions(),
        )
    }

    /**
     * Loads multiple items with a given [AdRequest].
     *
     * @param adRequest An ad request.
     * @param adsCount The number of ads to load.
     * @param nativeAdOptions see [NativeAdOptions]
     * @param listener Ad loading callback.
     */
    public fun loadAds(
        adRequest: AdRequest,
        adsCount: Int,
        nativeAdOptions: NativeAdOptions,
        listener: NativeBulkAdLoadListener?,
    ) {
        val configuration = nativeAdRequestConfigurationConverter.convert(adRequest, nativeAdOptions)
        // The listener may be null; it is still wrapped, and whether the result gets delivered
        // anywhere then depends on the adapter.
        coreNativeAdLoader.loadBulkAds(
            adRequestConfiguration = configuration,
            adsCount = adsCount,
            coreNativeAdListener = NativeBulkAdLoadListenerAdapter(
                nativeBulkAdLoadListener = listener,
            ),
        )
    }

    /**
     * Loads multiple items with a given [AdRequest].
     *
     * @param adRequest An ad request.
     * @param adsCount The number of ads to load.
     * @param listener Ad loading callback.
     */
    public fun loadAds(
        adRequest: AdRequest,
        adsCount: Int,
        listener: NativeBulkAdLoadListener?,
    ) {
        // Uses default NativeAdOptions, mirroring the suspend overload without options.
        loadAds(
            adRequest = adRequest,
            adsCount = adsCount,
            nativeAdOptions = NativeAdOptions(),
            listener = listener,
        )
    }
}
