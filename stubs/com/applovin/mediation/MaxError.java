// Stand-in for the AppLovin SDK: why a load or a show failed.
package com.applovin.mediation;

/**
 * The SDK declares MaxError as an interface; this stub makes it a class that can be constructed.
 */
public class MaxError {
    private final int code;
    private final String message;
    private final String mediatedNetworkErrorMessage;
    private final MaxAdWaterfallInfo waterfall;

    public MaxError(int code, String message, String mediatedNetworkErrorMessage, MaxAdWaterfallInfo waterfall) {
        this.code = code;
        this.message = message;
        this.mediatedNetworkErrorMessage = mediatedNetworkErrorMessage == null ? "" : mediatedNetworkErrorMessage;
        this.waterfall = waterfall;
    }

    public int getCode() { return code; }
    public String getMessage() { return message; }
    public String getMediatedNetworkErrorMessage() { return mediatedNetworkErrorMessage; }
    public MaxAdWaterfallInfo getWaterfall() { return waterfall; }
}
