package com.velvovik.sdk

import com.velvovik.internal.content.AdContentInfo2

/** What the app is told about a loaded or shown ad: its format, unit, price and source network. */
interface AdContentInfo : AdContentInfo2 {
    /**
     * The id of the ad's source network; sourceName is its name for display.
     */
    val sourceId: Int
    val sourceName: String
}
