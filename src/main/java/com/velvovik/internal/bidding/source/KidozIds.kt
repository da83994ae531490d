package com.velvovik.internal.bidding.source

/** The publisher id of the last Kidoz bid request built, which its app object names. */
internal object KidozIds {
    /**
     * Shared by all Kidoz requests; each new request overwrites it.
     */
    @JvmField
    var publisherId: String = ""
}
