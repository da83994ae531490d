/*
 * Supplies the two settings BaseRequest asks of a subclass for metric uploads: the default HTTP
 * executor and the fixed metric endpoint, while params, client and callback pass straight through
 * to the base constructor.
 */
package com.talmevex.adsdk.inner.metric;

import com.talmevex.adsdk.base.common.h.Executor2;
import com.talmevex.adsdk.base.net.http.HttpClients;
import com.talmevex.adsdk.base.net.request.EndpointUrl;
import com.talmevex.adsdk.engine.request.BaseRequest;
import com.talmevex.adsdk.engine.request.BaseTask;
import com.talmevex.adsdk.inner.SdkContext;

import java.util.Map;

public final class MetricRequest extends BaseRequest {
    public MetricRequest(Map<String, Object> params, SdkContext client, BaseTask callback) {
        super(params, client, callback);
    }

    @Override
    public final Executor2 getExecutor() {
        return HttpClients.getDefault();
    }

    @Override
    public final EndpointUrl getUrl() {
        // A new EndpointUrl is built on each call.
        return new EndpointUrl("https://metric.sdk-host.example/api/sdk/metric");
    }
}
