/*
 * Converts values between the public CTV showcase types and the internal yads types. Requests and
 * requested sizes go inward; response sizes, impression data and load errors come back outward.
 * Each method copies fields one by one and keeps no state of its own. The theme factory is used
 * only when a request carries a preferred theme.
 */
package com.yandex.ads.ctv.showcase.converter

import com.yandex.ads.ctv.banner.CoreCtvAdLoadError
import com.yandex.ads.ctv.banner.CoreCtvImpressionData
import com.yandex.ads.ctv.showcase.CoreCtvShowcaseAdRequestData
import com.yandex.ads.ctv.showcase.CoreCtvShowcaseAdSize
import com.yandex.ads.ctv.showcase.CoreCtvShowcaseResponseAdSize

import yads.AdImpressionData
import yads.AdLoadError
import yads.RequestedAdThemeFactory
import yads.ShowcaseAdRequest
import yads.ShowcaseAdSize
import yads.ShowcaseAdSizeType
import yads.ShowcaseResponseAdSize
import yads.ShowcaseResponseAdSizeType

/**
 * The factory is a constructor parameter with a default, so a caller may pass its own instance.
 */
public class CtvShowcaseTypesConverter(
    private val requestedAdThemeFactory: RequestedAdThemeFactory = RequestedAdThemeFactory(),
) {
    fun toInternalRequest(request: CoreCtvShowcaseAdRequestData): ShowcaseAdRequest =
        ShowcaseAdRequest(
            adUnitId = request.adUnitId,
            contextQuery = request.contextQuery,
            contextTags = request.contextTags,
            age = request.age,
            gender = request.gender,
            location = request.location,
            parameters = request.parameters,
            biddingData = request.biddingData,
            requestedAdTheme = request.preferredTheme?.let {
                // A null preferredTheme skips the factory, so requestedAdTheme stays null.
                requestedAdThemeFactory.makeRequestedAdTheme(it)
            },
        )

    /**
     * Width and height pass through unchanged, and each size type maps to the constant of the same
     * name.
     */
    fun toInternalSize(size: CoreCtvShowcaseAdSize): ShowcaseAdSize =
        ShowcaseAdSize(
            width = size.width,
            height = size.height,
            sizeType = when (size.sizeType) {
                CoreCtvShowcaseAdSize.SizeType.FIXED ->
                    ShowcaseAdSizeType.FIXED
                CoreCtvShowcaseAdSize.SizeType.FLEXIBLE ->
                    ShowcaseAdSizeType.FLEXIBLE
            },
        )

    /**
     * Mirrors toInternalSize in the outward direction, for the size the response reports.
     */
    fun toCoreResponseAdSize(
        responseAdSize: ShowcaseResponseAdSize,
    ): CoreCtvShowcaseResponseAdSize =
        CoreCtvShowcaseResponseAdSize(
            width = responseAdSize.width,
            height = responseAdSize.height,
            sizeType = when (responseAdSize.sizeType) {
                ShowcaseResponseAdSizeType.FIXED ->
                    CoreCtvShowcaseResponseAdSize.SizeType.FIXED
                ShowcaseResponseAdSizeType.FLEXIBLE ->
                    CoreCtvShowcaseResponseAdSize.SizeType.FLEXIBLE
            },
        )

    /**
     * Null input yields null rather than an empty object, and only rawData is carried over, as
     * rawValue.
     */
    fun toCoreImpressionData(
        impressionData: AdImpressionData?,
    ): CoreCtvImpressionData? = impressionData?.let {
        CoreCtvImpressionData(
            rawValue = it.rawData,
        )
    }

    /**
     * All four fields are copied unchanged, so recoverable and partnerId keep their meaning for
     * callers.
     */
    fun toCoreLoadError(
        error: AdLoadError,
    ): CoreCtvAdLoadError = CoreCtvAdLoadError(
        code = error.code,
        description = error.description,
        recoverable = error.recoverable,
        partnerId = error.partnerId,
    )
}
