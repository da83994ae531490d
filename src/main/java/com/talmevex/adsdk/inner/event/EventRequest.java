/*
 * Binds the event HTTP request to its fixed metrics endpoint and the shared default HTTP executor;
 * the params map and callback pass straight to the base request, on which EventSender calls send.
 */
package com.talmevex.adsdk.inner.event;

import com.talmevex.adsdk.base.common.h.Executor2;
import com.talmevex.adsdk.base.net.http.HttpClients;
import com.talmevex.adsdk.base.net.request.EndpointUrl;
import com.talmevex.adsdk.engine.request.BaseRequest2;
import com.talmevex.adsdk.engine.request.BaseTask;
import com.talmevex.adsdk.inner.SdkContext;

import java.util.Map;

public final class EventRequest extends BaseRequest2 {

    public EventRequest(Map<String, Object> params, SdkContext config, BaseTask callback) {
        super(params, config, callback);
    }

    @Override
    public final EndpointUrl createRequest() {
        return new EndpointUrl("https://metric.ads-platform.example/api/sdk/event");
    }

    @Override
    public final Executor2 createConfig() {
        return HttpClients.defaultExecutor();
    }
}
