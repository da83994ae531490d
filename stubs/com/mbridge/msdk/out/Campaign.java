// Stand-in for the Mintegral SDK (com.mbridge.msdk.out): a loaded native ad's texts; it has no images to download.
package com.mbridge.msdk.out;

import android.graphics.drawable.Drawable;

/**
 * Both image loaders only report loadError, unlike the SDK, which downloads the icon or image from
 * its URL and returns it through loadSuccess.
 */
public class Campaign {
    private String appName;
    private String appDesc;
    private String adCall;
    private double rating;
    private String numberRating;
    private String iconUrl;
    private String imageUrl;
    private String size;

    public String getAppName() { return appName; }
    public void setAppName(String appName) { this.appName = appName; }
    public String getAppDesc() { return appDesc; }
    public void setAppDesc(String appDesc) { this.appDesc = appDesc; }
    public String getAdCall() { return adCall; }
    public void setAdCall(String adCall) { this.adCall = adCall; }
    public double getRating() { return rating; }
    public void setRating(double rating) { this.rating = rating; }
    public String getNumberRating() { return numberRating; }
    public void setNumberRating(String numberRating) { this.numberRating = numberRating; }
    public String getIconUrl() { return iconUrl; }
    public String getImageUrl() { return imageUrl; }
    public String getSize() { return size; }
    public Drawable getIconDrawable() { return null; }
    public Drawable getBigDrawable() { return null; }

    public void loadIconUrlAsyncWithBlock(OnImageLoadListener listener) {
        MBridgeSDKFactory.post(() -> listener.loadError("No image to load"));
    }

    public void loadImageUrlAsyncWithBlock(OnImageLoadListener listener) {
        MBridgeSDKFactory.post(() -> listener.loadError("No image to load"));
    }
}
