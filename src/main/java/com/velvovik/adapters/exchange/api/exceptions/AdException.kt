package com.velvovik.adapters.exchange.api.exceptions

/**
 * A failed exchange load or show. [auctionLoss] is the auction loss reason sent back in the loss
 * URL; 0 when the failure is not an auction loss.
 */
class AdException(message: String?, private val auctionLoss: Int = 0) : Exception(message) {

    /**
     * This is 0 whenever the constructor was not given a loss reason.
     */
    fun auctionLoss(): Int = auctionLoss
}
