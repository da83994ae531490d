// Stand-in for Google Mobile Ads: why a load failed (the cause is a mediation adapter's own error, if any).
package com.google.android.gms.ads;

/**
 * Carries no response info, unlike the SDK's LoadAdError, which has getResponseInfo.
 */
public class LoadAdError extends AdError {
    public LoadAdError(int code, String message, String domain, AdError cause) { super(code, message, domain, cause); }
}
