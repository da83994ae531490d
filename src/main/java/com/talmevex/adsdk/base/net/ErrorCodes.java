package com.talmevex.adsdk.base.net;

/**
 * Error codes of the HTTP layer: -2 timed out, -1 no response, 400 and up an HTTP status.
 */
public final class ErrorCodes {
    public static final int TIMEOUT = -2;
    public static final int NO_RESPONSE = -1;

    private ErrorCodes() {
    }

    public static boolean isTimeout(int code) {
        return code == TIMEOUT;
    }

    /** A failure of the connection or an HTTP error status. */
    public static boolean isErrorCode(int code) {
        // Redirects and statuses such as 304 do not count as errors here. For example, 404 and -2
        // are errors, while 200 and 0 are not.
        return code == TIMEOUT || code == NO_RESPONSE || code >= 400;
    }
}
