package com.talmevex.adsdk.ad.banner;

import com.talmevex.adsdk.api.banner.BannerAd;
import com.talmevex.adsdk.engine.load.LoadParams;

/**
 * Creates banner ad instances; returns null if creation fails.
 */
public final class BannerAdFactory {
  /**
   * Any exception while constructing the ad gives null instead of propagating, so callers must
   * check for null.
   */
  public static BannerAd create(LoadParams baseInfo) {
    try {
      return new BannerAdImpl(baseInfo);
    } catch (Exception errorInfo) {
      return null;
    }
  }
}
