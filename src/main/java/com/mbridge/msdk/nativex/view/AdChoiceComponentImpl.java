/*
 * Connects an ad-choice view to the component runtime. It keeps the root view and campaign data in
 * the inherited developerSettingMap and turns lifecycle events into named API calls through
 * sendApiCall. setCampaign is the only caller of "c40", which is the only call sent
 * asynchronously; attach, detach and destroy go out synchronously.
 */
package com.mbridge.msdk.nativex.view;

import android.text.TextUtils;
import android.view.View;

import com.mbridge.msdk.config.component.common.util.ComponentUtils;
import com.mbridge.msdk.foundation.entity.CampaignEx;
import com.mbridge.msdk.foundation.feedback.FeedbackDialogEventListener;
import com.mbridge.msdk.foundation.tools.LogUtil;
import com.mbridge.msdk.out.Campaign;
import com.mbridge.msdk.out.strategy.component.BaseComponentStrategy;
import com.mbridge.msdk.widget.adchoice.AdChoiceComponent;

import java.util.HashMap;
import java.util.Map;

public final class AdChoiceComponentImpl extends BaseComponentStrategy implements AdChoiceComponent {
    private View            rootView;

    public AdChoiceComponentImpl() {
        super("", "", -1);
        adType = 42;
    }

    /**
     * Copies the caller's map so it is never changed, and adds the root view only when no
     * "rootView" key is present; a null view is still put, because HashMap allows null values. Any
     * Throwable, including one from a null apiName, is logged and swallowed.
     */
    private void sendApiCall(String apiName, Map<String, Object> params) {
        try {
            Map<String, Object> finalParams;
            if (params == null) {
                finalParams = new HashMap<>();
            } else {
                finalParams = new HashMap<>(params);
            }
            if (!finalParams.containsKey("rootView")) {
                finalParams.put("rootView", rootView);
            }
            if (apiName.equals("c40")) {
                executeAsyncApiCall(ComponentUtils.getComponentId(), apiName, finalParams);
            } else {
                executeSyncApiCall(ComponentUtils.getComponentId(), apiName, finalParams);
            }
        } catch (Throwable e) {
            LogUtil.error("ComponentAdChoiceRuntime", "sendApiCall error: " + e.getMessage(), e);
        }
    }

    /**
     * Keeps the field and the "rootView" setting in step; null removes the entry rather than
     * storing null.
     */
    public void setRootView(View view) {
        this.rootView = view;
        if (view != null) {
            developerSettingMap.put("rootView", view);
        } else {
            developerSettingMap.remove("rootView");
        }
    }

    @Override
    public void setFeedbackDialogEventListener(FeedbackDialogEventListener feedbackDialogEventListener) {
        // not support
    }

    @Override
    public void destroy() {
        // Sent before the view is cleared so the call still carries it; "unit_id" is left in
        // developerSettingMap.
        sendApiCall("c34", null);
        rootView = null;
        developerSettingMap.remove("rootView");
        developerSettingMap.remove("ad_model");
    }

    public void onAttachedToWindow() {
        sendApiCall("c41", null);
    }

    public void onDetachedFromWindow() {
        sendApiCall("c42", null);
    }

    @Override
    public void setCampaign(Campaign campaign) {
        // A null campaign or one that is not a CampaignEx stores nothing, yet still sends "c40".
        // Null passing data or an empty unit id leaves any earlier entry in place.
        if (campaign instanceof com.mbridge.msdk.foundation.entity.CampaignEx) {
            com.mbridge.msdk.foundation.entity.CampaignEx campaignEx =
                    (com.mbridge.msdk.foundation.entity.CampaignEx) campaign;
            Map<String, Object> adModelMap = campaignEx.getOriginPassingData();
            if (adModelMap != null) {
                developerSettingMap.put("ad_model", adModelMap);
            }
            String unitId = campaignEx.getCampaignUnitId();
            if (!TextUtils.isEmpty(unitId)) {
                developerSettingMap.put("unit_id", unitId);
            }
        }
        sendApiCall("c40", null);
    }
}
