/*
 * Requests one campaign for the placement of an AdRequest2 and turns the reply into listener
 * callbacks. The constructor stamps the inherited format, placement name and reason onto the
 * request's load record, while fillBody and buildUrlParams add the placement id and load details.
 * createResponse supplies CampaignResponse to read the reply envelope. onResponse then builds a
 * Campaign2 from the data and checks its ad type, and onError maps transport failures to SDK error
 * codes. With a null listener, both paths do nothing.
 */
package com.talmevex.adsdk.inner.campaign;

import android.text.TextUtils;

import com.talmevex.adsdk.api.base.AdError;
import com.talmevex.adsdk.api.base.AdRequest2;
import com.talmevex.adsdk.base.common.h.Executor2;
import com.talmevex.adsdk.base.common.utils.StringUtils;
import com.talmevex.adsdk.base.net.ErrorCodes;
import com.talmevex.adsdk.base.net.http.HttpClients;
import com.talmevex.adsdk.base.net.request.EndpointUrl;
import com.talmevex.adsdk.engine.request.BaseRequest;
import com.talmevex.adsdk.engine.request.RequestCallback;
import com.talmevex.adsdk.engine.load.RequestInfo;
import com.talmevex.adsdk.inner.SdkContext;
import com.talmevex.adsdk.inner.config.GlobalConfig;

import java.util.Map;

import org.json.JSONObject;

public final class CampaignRequest extends BaseRequest {

    protected final RequestCallback<AdRequest2, Campaign2> listener;
    protected final AdRequest2 request;
    protected final GlobalConfig requestConfig;

    public CampaignRequest(GlobalConfig config, SdkContext sdkContext, AdRequest2 request, RequestCallback<AdRequest2, Campaign2> listener) {
        super(sdkContext, GlobalConfig.getNetTimeout());
        this.requestConfig = config;
        this.request = request;
        this.listener = listener;
        // The request's load record must be non-null, since its fields are written during
        // construction.
        String reason = this.reason;
        RequestInfo rq = request.loadRecord;
        rq.format = format;
        rq.placementName = placementName;
        rq.reason = reason;
    }

    private void notifyError(int errorCode, String errorMsg) {
        if (listener !=null){
            listener.onFailure(getRequestKey(), errorCode, errorMsg, request);
        }
    }

    @Override
    public final StringBuilder buildUrlParams(long timestamp, String token) {
        StringBuilder builder = super.buildUrlParams(timestamp, token);
        String placementId = this.request.placementId;
        builder.append(",").append(StringUtils.nullToEmpty(placementId));
        return builder;
    }

    @Override
    public final void onError(int error, String msg) {
        if (this.listener != null) {

            StringBuilder errorDetail = new StringBuilder(msg);
            int errorCode = error;
            // Timeouts become 706 with the original code and message appended. Codes that AdError
            // treats as server errors, or has a message for, keep their code and message as given,
            // and anything else becomes 714. Example: an unknown code 9 with msg "x" yields 714
            // and "xrequest error,9,x".
            if (ErrorCodes.isTimeout(error)) {
                errorCode = 706;
                errorDetail.append("campaign api connection timed out,");
                errorDetail.append(error).append(",").append(msg);
            } else if (AdError.isServerErrorCode(errorCode) ||
                    !TextUtils.isEmpty(AdError.getMessage(errorCode))) {

            } else {
                errorCode = 714;
                errorDetail.append("request error,");
                errorDetail.append(error).append(",").append(msg);
            }
            this.listener.onFailure(this.getRequestKey(), errorCode, errorDetail.toString(), request);
        }
    }

    @Override
    public final void fillBody(RequestBody2 body) {
        body.put("pid", request.placementId);
        body.put("load_type", request.getType());
        body.put("requestid", request.loadRecord.requestId);
        // Country is always sent empty, and om is "1" or "2" depending on the OM setting.
        body.put("country", "");
        body.put("om", sdkContext.config.isOmEnabled()?"1":"2");

        // Mediation data is forwarded only when the extra is a JSONObject; any other type, or no
        // extra, is skipped.
        Object obj = request.getExtra("mediation");
        if (obj instanceof JSONObject) {
            body.put("mediation", obj);
        }
    }

    @Override
    public final void onResponse(String data, Map<String, Object> headers) {
        if (listener != null) {
            long bid = 0;
            Object tmp = headers.get("logid");
            if (tmp instanceof Long) bid = (Long) tmp;
            // Data that is not a JSON object gives a null campaign and error 718. A campaign whose
            // ad_type (default 1) differs from the requested type gives 709, and success is
            // reported only after both checks pass.
            Campaign2 campaign = Campaign2.create(request.loadRecord, data);
            if (campaign == null) {
                notifyError(718, AdError.getMessage(718));
                return;
            }

            if (campaign.getType() != request.getType()) {
                notifyError(709, AdError.getMessage(709));
                return;
            }

            this.listener.onSuccess(this.getRequestKey(), request, campaign);
        }
    }

    @Override
    protected final CampaignResponse createResponse(String body) {
        return new CampaignResponse(body);
    }

    @Override
    public final Executor2 getParser() {
        return HttpClients.getDefault();
    }

    @Override
    public final EndpointUrl getEndpoint() {
        return new EndpointUrl("https://api.adserver.example/sdk/campaign");
    }
}
