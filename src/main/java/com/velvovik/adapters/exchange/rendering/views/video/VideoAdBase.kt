package com.velvovik.adapters.exchange.rendering.views.video

import com.velvovik.adapters.exchange.api.exceptions.AdException
import com.velvovik.adapters.exchange.api.rendering.VideoAdView
import com.velvovik.adapters.exchange.rendering.models.AdDetails

/** Hears the load result of a VAST video view. */
open class VideoAdBase {
    /**
     * Both callbacks default to doing nothing; subclasses override what they need.
     */
    open fun onVideoLoaded(view: VideoAdView, adDetails: AdDetails) {}

    open fun onVideoError(view: VideoAdView, error: AdException) {}
}
