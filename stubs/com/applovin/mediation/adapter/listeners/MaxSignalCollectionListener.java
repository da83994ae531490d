// Stand-in for the AppLovin SDK: hears an adapter's bidding signal.
package com.applovin.mediation.adapter.listeners;

public interface MaxSignalCollectionListener {
    void onSignalCollected(String signal);
    void onSignalCollectionFailed(String errorMessage);
}
