/*
 * Places one express ad view in a host container and passes lifecycle and click events to it.
 * setExpressSize creates the ExpressAdView and its AdSlot, so it must run before render,
 * bindClickListeners or setDislikeListener. Until it runs, render and bindClickListeners do
 * nothing and the lifecycle methods skip their work or return false. render attaches the wrapper
 * listener, builds and binds both click listeners, adds the view to the container, then renders
 * and resumes it. Clicks from either listener are passed to the RewardAdListener given at
 * construction.
 */
package com.bytedance.sdk.openadsdk.core.express.interaction;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.api.PAGExpressAdWrapperListener;
import com.bytedance.sdk.openadsdk.component.reward.listener.RewardAdListener;
import com.bytedance.sdk.openadsdk.core.click.ClickDispatcher;
import com.bytedance.sdk.openadsdk.core.express.DislikeClickListener;
import com.bytedance.sdk.openadsdk.core.express.ExpressAdView;
import com.bytedance.sdk.openadsdk.core.express.ExpressClickListener;
import com.bytedance.sdk.openadsdk.core.express.ExpressCreativeClickListener;
import com.bytedance.sdk.openadsdk.core.model.AdMaterial;
import com.bytedance.sdk.openadsdk.download.handler.DownloadHandler;
import com.bytedance.sdk.openadsdk.download.handler.DownloadHandlerFactory;
import com.bytedance.sdk.openadsdk.utils.AdTagUtils;
import com.bytedance.sdk.openadsdk.utils.ScreenUtils;

import java.util.HashMap;
import java.util.Map;

public class ExpressAdManager {
    protected float expressHeight;
    protected float expressWidth;
    protected AdMaterial adModel;
    protected AdSlot adSlot;
    protected Activity activity;
    /**
     * Download handler shared by both click listeners; it is rebuilt on every bindClickListeners
     * call and stays null unless the ad's interaction type is 4.
     */
    private DownloadHandler adListener;
    protected ViewGroup container;
    protected Context context;
    /**
     * Null until setExpressSize runs; each later setExpressSize call replaces it with a new
     * instance.
     */
    protected ExpressAdView expressView;
    private RewardAdListener rewardListener;
    protected String slotId;
    private PAGExpressAdWrapperListener wrapperListener;

    public ExpressAdManager(ViewGroup viewGroup, AdMaterial adModel, String slotId, Activity activity, Context context, RewardAdListener rewardListener) {
        this.container = viewGroup;
        this.adModel = adModel;
        this.slotId = slotId;
        this.activity = activity;
        this.context = context;
        this.rewardListener = rewardListener;
    }

    private DownloadHandler createAdListener(AdMaterial material) {
        // Only interaction type 4 gets a download handler
        if (material.getInteractionType() == 4) {
            // The handler is created from the host activity and slot id, not from the ad material.
            return DownloadHandlerFactory.create(this.activity, this.slotId);
        }
        return null;
    }

    public void pause() {
        ExpressAdView view = this.expressView;
        if (view != null) {
            view.pause();
        }
    }

    public void resume() {
        ExpressAdView view = this.expressView;
        if (view != null) {
            view.resume();
        }
    }

    /**
     * Returns false while no view exists, so callers can poll it before sizing.
     */
    public boolean isReady() {
        ExpressAdView view = this.expressView;
        return view != null && view.isReady();
    }

    public void destroy() {
        ExpressAdView view = this.expressView;
        if (view != null) {
            view.destroy();
        }
    }

    /**
     * Called from render; both listeners take their ad type from slotId through AdTagUtils and
     * report clicks the same way, so the two click paths reach the reward listener identically.
     */
    protected void setupClickListeners() {
        ExpressClickListener clickListener = new ExpressClickListener(this.activity, this.adModel, this.slotId, AdTagUtils.toAdType(this.slotId));
        clickListener.setOnClickCallback(new ClickDispatcher.OnClickListener() {
            @Override
            public void onClick(View view, int type) {
                ExpressAdManager.this.rewardListener.onAdClicked();
            }
        });
        // Each listener gets its own map, so changing one listener's extra params never affects
        // the other.
        Map<String, Object> hashMap = new HashMap<>();
        hashMap.put("click_scence", 1);
        clickListener.setExtraParams(hashMap);
        ExpressCreativeClickListener creativeClickListener = new ExpressCreativeClickListener(this.activity, this.adModel, this.slotId, AdTagUtils.toAdType(this.slotId));
        creativeClickListener.setOnClickCallback(new ClickDispatcher.OnClickListener() {
            @Override
            public void onClick(View view, int type) {
                ExpressAdManager.this.rewardListener.onAdClicked();
            }
        });
        Map<String, Object> hashMap2 = new HashMap<>();
        hashMap2.put("click_scence", 1);
        creativeClickListener.setExtraParams(hashMap2);
        // The listeners are only attached if the view and ad model exist; otherwise they are built
        // and then dropped.
        bindClickListeners(clickListener, creativeClickListener);
    }

    /**
     * Each call rebuilds the AdSlot from the ad model's code id and the accepted size, then
     * creates a fresh view, so listeners and rendering apply to the view from the last call.
     */
    public void setExpressSize(float width, float height) {
        this.expressWidth = width;
        this.expressHeight = height;
        this.adSlot = new AdSlot.Builder().setCodeId(String.valueOf(this.adModel.getCodeId())).setExpressViewAcceptedSize(this.expressWidth, this.expressHeight).build();
        this.expressView = new ExpressAdView(this.activity, this.context, this.adModel, this.adSlot, this.slotId);
    }

    public void setExpressAdListener(PAGExpressAdWrapperListener listener) {
        this.wrapperListener = listener;
    }

    /**
     * Public, so callers can supply their own listeners; each gets the current view and the newly
     * built download handler before it is installed on the view.
     */
    public void bindClickListeners(ExpressClickListener clickListener, ExpressCreativeClickListener creativeClickListener) {
        if (this.expressView == null || this.adModel == null) {
            return;
        }
        this.adListener = createAdListener(this.adModel);
        clickListener.setAdView(this.expressView);
        clickListener.setDownloadHandler(this.adListener);
        this.expressView.setClickListener(clickListener);
        creativeClickListener.setAdView(this.expressView);
        creativeClickListener.setDownloadHandler(this.adListener);
        this.expressView.setClickCreativeListener(creativeClickListener);
    }

    public void setDislikeListener(DislikeClickListener listener) {
        this.expressView.setDislikeClickListener(listener);
    }

    /**
     * Accepts exactly two values as width then height; for example {320f, 50f} becomes width 320
     * and height 50, while null or any other length is ignored.
     */
    public void setExpressSize(float[] size) {
        if (size == null || size.length != 2) {
            return;
        }
        setExpressSize(size[0], size[1]);
    }

    public void render(float[] size, boolean useFixedSize) {
        int layoutWidth;
        int layoutHeight;
        if (this.expressView == null) {
            return;
        }
        // The wrapper listener is read here, so setExpressAdListener must be called before render
        // to take effect.
        this.expressView.setExpressInteractionListener(this.wrapperListener);
        setupClickListeners();
        // A fixed size is used only when requested and both values are positive; for example {300,
        // 250} is converted from dp to pixels with the container's context, while {0, 250} falls
        // back to -1, which is MATCH_PARENT, for both dimensions.
        if (useFixedSize && size != null && size.length >= 2 && size[0] > 0.0f && size[1] > 0.0f) {
            layoutWidth = ScreenUtils.dpToPx(this.container.getContext(), size[0]);
            layoutHeight = ScreenUtils.dpToPx(this.container.getContext(), size[1]);
        } else {
            layoutWidth = -1;
            layoutHeight = -1;
        }
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(layoutWidth, layoutHeight);
        // 17 is Gravity.CENTER, so a fixed-size view sits centered in the container.
        layoutParams.gravity = 17;
        this.container.addView(this.expressView, layoutParams);
        // The view is attached before render so it has a parent when rendering starts, and it is
        // resumed right after.
        this.expressView.render();
        this.expressView.resume();
    }

    public ExpressAdView getExpressView() {
        return this.expressView;
    }

    public boolean isPlaying() {
        ExpressAdView view = this.expressView;
        return view != null && view.isPlaying();
    }
}
