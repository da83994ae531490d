/*
 * Carries an SDK error as a code plus a message, and keeps a static table from known codes to
 * default messages that getMessage(int) reads. Static predicates classify codes: 708 is the
 * no-fill case, and 100 to 102 are the server's rejection of the app's config.
 */
package com.talmevex.adsdk.api.base;

import android.util.SparseArray;

/**
 * An SDK error: a code and its message.
 */
public class AdError {
    /**
     * Filled once in the static initializer below and only read after that; SparseArray maps int
     * keys without boxing them.
     */
    private static final SparseArray<String> MESSAGES = new SparseArray<>();

    static {
        MESSAGES.put(703, "SDK is not initialized.");
        MESSAGES.put(706, "Campaign request timed out.");
        MESSAGES.put(707, "Unknown error.");
        MESSAGES.put(708, "No ad fill.");
        MESSAGES.put(709, "No ad of the requested type.");
        MESSAGES.put(712, "Media download failed.");
        MESSAGES.put(713, "Ad load timed out.");
        MESSAGES.put(714, "Request error.");
        MESSAGES.put(715, "Response is not valid JSON.");
        MESSAGES.put(716, "Response has no code.");
        MESSAGES.put(717, "Unknown response code:");
        MESSAGES.put(718, "Response has no data.");
        MESSAGES.put(724, "Plain http URLs are not allowed.");
        MESSAGES.put(732, "Resource cleared.");
        MESSAGES.put(733, "Adx media loading error.");
        MESSAGES.put(800, "The ad has expired.");
        MESSAGES.put(801, "This ad is unable to open.");
        MESSAGES.put(802, "The ad has already been shown.");
        MESSAGES.put(803, "The ad is showing.");
    }

    private final int code;
    private final String message;

    /**
     * The message is stored exactly as given; the constructor doesn't consult the table.
     */
    public AdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    /** The message of a known code, or "" for an unknown one. */
    public static String getMessage(int code) {
        String message = MESSAGES.get(code);
        // A code with no entry, such as 704, gives an empty string instead of null, so callers can
        // use the result without a null check.
        return message == null ? "" : message;
    }

    public static boolean isNoAdFillError(int code) {
        return code == 708;
    }

    /** Codes 100 to 102: the server rejected the app's config. */
    public static boolean isServerErrorCode(int code) {
        // Inclusive at both ends: 100, 101 and 102 match, while 99 and 103 don't.
        return code >= 100 && code <= 102;
    }

    @Override
    public String toString() {
        // Code, colon, space, message; for example code 708 with its table text prints as "708: No
        // ad fill.".
        return code + ": " + message;
    }
}
