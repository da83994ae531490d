/*
 * Ad listener with one extra callback, onAdRewarded, for the reward event.
 */
package com.talmevex.adsdk.api.reward;

import com.talmevex.adsdk.api.base.AdListener;

/*
 * 激励视频广告回调
 */
public interface RwdAdListener extends AdListener {

    void onAdRewarded();

}
