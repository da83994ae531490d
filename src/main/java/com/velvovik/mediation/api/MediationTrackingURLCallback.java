/*
 * Told which tracking URL fireTrackingURL called successfully.
 */
package com.velvovik.mediation.api;

public interface MediationTrackingURLCallback {
    void onTrackingURLSuccess(String url);
}
