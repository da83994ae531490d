package com.talmevex.adsdk.ad;

import com.talmevex.adsdk.api.base.AdBid;
import com.talmevex.adsdk.base.common.h.TaskExecutor;
import com.talmevex.adsdk.engine.load.LoadParams;
import com.talmevex.adsdk.inner.campaign.Campaign2;
import com.talmevex.adsdk.inner.metric.AdEventLogger;
import com.talmevex.adsdk.inner.track.EventReporter;
import com.talmevex.adsdk.inner.track.LossReportTask;
import com.talmevex.adsdk.inner.track.WinReportTask;

/**
 * RTB Bidding Capability
 */
public final class AdBids {

    /**
     * Bid Implementation Class
     */
    static final class AdBidImpl implements AdBid {
        // Loaded ad
        private final LoadParams loadedAd;
        // Bid configuration
        private final Campaign2 adConfig;
        // Event reporter
        private final EventReporter reporter;
        // Notification status flag
        private boolean winNotified = false;
        /**
         * Win and loss have separate flags, so one of each can be sent for the same bid.
         */
        private boolean lossNotified = false;

        /**
         * Constructor
         * @param loadedAd Loaded ad
         * @param adConfig Bid configuration
         * @param reporter Event reporter
         */
        public AdBidImpl(LoadParams loadedAd, Campaign2 adConfig, EventReporter reporter) {
            this.loadedAd = loadedAd;
            this.adConfig = adConfig;
            this.reporter = reporter;
        }

        /**
         * Get bid ID
         * @return Bid ID
         */
        @Override
        public final String getBidId() {
            return adConfig.bidId;
        }

        /**
         * Send loss notification
         * @param lossPrice Auction price
         * @param lossReason Winning bidder
         * @param winStatus Loss reason code
         */
        @Override
        public final void notifyLoss(Double lossPrice, String lossReason, int winStatus) {
            // Prevent duplicate sending
            if (lossNotified) return;
            // The flag is set before reporting, so a throw during reporting still blocks any retry
            // of the loss notice.
            lossNotified = true;
            // Set notification data
            reporter.addParam("auction_price", String.valueOf(lossPrice != null ? lossPrice : 0.0));
            reporter.addParam("win_bidder", lossReason != null ? lossReason : "");
            reporter.addParam("auction_loss", String.valueOf(winStatus));
            // Asynchronously report
            TaskExecutor.execute(1, new LossReportTask(reporter, loadedAd.context));
            // Report bid loss event
            AdEventLogger.reportLoss(adConfig, lossPrice != null ? lossPrice : 0.0, lossReason, String.valueOf(winStatus));
        }

        /**
         * Send win notification
         * @param winPrice Second price
         * @param winBidder Second bidder
         */
        @Override
        public final void notifyWin(Double winPrice, String winBidder) {
            // Prevent duplicate sending
            if (winNotified) return;
            // Only the first win call reports; later calls return at once, whatever their
            // arguments.
            winNotified = true;
            // Set notification data
            reporter.addParam("auction_price", String.valueOf(getBiddingPrice()));
            reporter.addParam("second_price", String.valueOf(winPrice != null ? winPrice : 0.0));
            reporter.addParam("second_bidder", winBidder != null ? winBidder : "");
            // Asynchronously report
            TaskExecutor.execute(1, new WinReportTask(reporter, loadedAd.context));
            // Report bid win event
            AdEventLogger.reportWin(adConfig, winPrice != null ? winPrice : 0.0, winBidder);
        }

        /**
         * Get bidding price
         * @return Bidding price
         */
        @Override
        public final double getBiddingPrice() {
            // Reads the price from the bid configuration on every call; nothing is cached here.
            return adConfig.getBidPrice();
        }
    }
}
