package com.cleversolutions.ads;

/** Events of a shown full screen ad. */
public interface AdCallback {
    /**
     * Only onShown carries the ad's details; the other events carry none.
     */
    void onShown(AdStatusHandler ad);

    void onShowFailed(String message);

    void onClicked();

    void onComplete();

    void onClosed();
}
