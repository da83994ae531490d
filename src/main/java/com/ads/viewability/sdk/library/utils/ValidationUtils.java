/*
 * Precondition checks that throw instead of returning a result. Argument checks throw
 * IllegalArgumentException with the caller's message, and ad-session checks throw
 * IllegalStateException with a fixed message. Callers rely on the throw to abort the operation
 * before any state changes.
 */
package com.ads.viewability.sdk.library.utils;

import android.text.TextUtils;

import com.ads.viewability.sdk.library.adsession.AdSession;

public final class ValidationUtils {

    public static void checkNotNull(Object value, String message) {
        if (value == null) {
            throw new IllegalArgumentException(message);
        }
    }

    public static void checkNotEmpty(String value, String message) {
        if (TextUtils.isEmpty(value)) {
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * Throws unless the session reports that the native side owns impressions.
     */
    public static void checkImpressionAllowed(AdSession adSession) {
        if (!adSession.isNativeImpressionOwner()) {
            throw new IllegalStateException("Impression event is not expected from the Native AdSession");
        }
    }

    /**
     * The started check runs first, so a session that was never started reports "not started" even
     * if it is also finished.
     */
    public static void checkSessionReady(AdSession adSession) {
        checkStarted(adSession);
        checkNotFinished(adSession);
    }

    private static void checkStarted(AdSession adSession) {
        if (!adSession.isStarted) {
            throw new IllegalStateException("AdSession is not started");
        }
    }

    public static void checkNotFinished(AdSession adSession) {
        if (adSession.isFinished) {
            throw new IllegalStateException("AdSession is finished");
        }
    }

}
