/*
 * Describes an ad failure as an integer code and a message. When no message is given, describe()
 * supplies the standard text for the code, so every instance has a message. Shared ready-made
 * instances cover the common failures.
 */
package com.cleversolutions.ads;

/** An ad failure: a code and a message. */
public class AdError {
    public static final int INTERNAL_ERROR = 0;
    public static final int EXPIRED_CODE = 1;
    public static final int NO_FILL_CODE = 3;
    public static final int NOT_INITIALIZED_CODE = 7;
    public static final int TIMEOUT_CODE = 8;
    public static final int NO_CONNECTION_CODE = 9;
    public static final int CONFIGURATION_ERROR = 10;
    public static final int REACHED_CAP_CODE = 11;
    public static final int ALREADY_DISPLAYED = 12;
    public static final int NOT_READY_CODE = 1001;

    /**
     * These shared errors take their messages from describe(), so NO_FILL reads "No Fill".
     */
    public static final AdError NO_CONNECTION = new AdError(NO_CONNECTION_CODE);
    public static final AdError NO_FILL = new AdError(NO_FILL_CODE);
    public static final AdError TIMEOUT = new AdError(TIMEOUT_CODE);
    public static final AdError NOT_READY = new AdError(NOT_READY_CODE);
    public static final AdError REACHED_CAP = new AdError(REACHED_CAP_CODE);
    public static final AdError NOT_INITIALIZED = new AdError(NOT_INITIALIZED_CODE);
    public static final AdError EXPIRED = new AdError(EXPIRED_CODE);

    private final int code;
    private final String message;

    public AdError(int code) {
        this(code, null);
    }

    /**
     * A message-only error carries code 0, the same value as INTERNAL_ERROR.
     */
    public AdError(String message) {
        this(0, message);
    }

    public AdError(int code, String message) {
        this.code = code;
        // A null message falls back to the code's standard text, so getMessage() never returns
        // null.
        this.message = message != null ? message : describe(code);
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Unknown codes, 0 among them, get "Internal error". Code 13 is matched by its number, as no
     * constant names it.
     */
    private static String describe(int code) {
        switch (code) {
            case NO_CONNECTION_CODE: return "No internet connection detected";
            case NO_FILL_CODE: return "No Fill";
            case CONFIGURATION_ERROR: return "Invalid configuration";
            case TIMEOUT_CODE: return "Timeout";
            case REACHED_CAP_CODE: return "Reached cap for user";
            case NOT_INITIALIZED_CODE: return "Not initialized";
            case ALREADY_DISPLAYED: return "Another ad is already displayed";
            case 13: return "Required Activity context";
            case EXPIRED_CODE: return "Ad expired";
            case NOT_READY_CODE: return "Ad are not ready";
            default: return "Internal error";
        }
    }

    @Override
    public String toString() {
        // Prints the message, then the code in brackets, for example "No Fill (3)".
        return message + " (" + code + ")";
    }
}
