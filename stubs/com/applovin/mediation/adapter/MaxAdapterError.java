// Stand-in for the AppLovin SDK: the errors an adapter reports (codes as the SDK's load errors read them).
package com.applovin.mediation.adapter;

import com.applovin.mediation.MaxError;

public class MaxAdapterError extends MaxError {
    public static final MaxAdapterError NO_FILL = new MaxAdapterError(204, "No Fill");
    public static final MaxAdapterError NO_CONNECTION = new MaxAdapterError(-1009, "No Connection");
    public static final MaxAdapterError TIMEOUT = new MaxAdapterError(-1001, "Timeout");
    public static final MaxAdapterError AD_EXPIRED = new MaxAdapterError(-5602, "Ad Expired");
    public static final MaxAdapterError INVALID_CONFIGURATION = new MaxAdapterError(-5202, "Invalid Configuration");
    public static final MaxAdapterError INTERNAL_ERROR = new MaxAdapterError(-5209, "Internal Error");
    public static final MaxAdapterError AD_DISPLAY_FAILED = new MaxAdapterError(-4205, "Ad Display Failed");

    private final int thirdPartyCode;
    private final String thirdPartyMessage;

    public MaxAdapterError(int code, String message) {
        this(code, message, 0, "");
    }

    /** An error of the kind of error, with the network's own code and message. */
    public MaxAdapterError(MaxAdapterError error, int thirdPartyCode, String thirdPartyMessage) {
        this(error.getCode(), error.getMessage(), thirdPartyCode, thirdPartyMessage);
    }

    public MaxAdapterError(int code, String message, int thirdPartyCode, String thirdPartyMessage) {
        super(code, message, thirdPartyMessage, null);
        this.thirdPartyCode = thirdPartyCode;
        this.thirdPartyMessage = thirdPartyMessage == null ? "" : thirdPartyMessage;
    }

    public int getThirdPartyErrorCode() { return thirdPartyCode; }

    public String getThirdPartyErrorMessage() { return thirdPartyMessage; }
}
