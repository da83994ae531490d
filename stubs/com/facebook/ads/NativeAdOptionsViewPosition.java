// Stand-in for the Audience Network SDK (com.facebook.ads): corner of the ad options view.
package com.facebook.ads;

public enum NativeAdOptionsViewPosition { TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT }
