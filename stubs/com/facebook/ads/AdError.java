// Stand-in for the Audience Network SDK (com.facebook.ads): a load or show error.
package com.facebook.ads;

public class AdError {
    public static final int NO_FILL_ERROR_CODE = 1001;
    public static final int LOAD_TOO_FREQUENTLY_ERROR_CODE = 1002;
    public static final int NETWORK_ERROR_CODE = 1000;
    public static final int INTERNAL_ERROR_CODE = 2001;
    public static final int SHOW_CALLED_BEFORE_LOAD_ERROR_CODE = 7004;

    private final int code;
    private final String message;

    public AdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getErrorCode() {
        return code;
    }

    public String getErrorMessage() {
        return message;
    }
}
