/*
 * Sends the settings request on the default HTTP executor and wraps response bodies in
 * SettingsRequest. Errors go to the task's onFailure with this request's code and a null extra.
 * Successes go to onResponse with the parsed map and the raw body. The task is supplied by the
 * caller and is not created here.
 */
package com.talmevex.adsdk.inner.config;

import com.talmevex.adsdk.base.common.executor.RequestExecutor;
import com.talmevex.adsdk.base.net.http.HttpClients;
import com.talmevex.adsdk.base.net.request.EndpointUrl;
import com.talmevex.adsdk.engine.request.BaseRequest;
import com.talmevex.adsdk.engine.request.BaseTask;
import com.talmevex.adsdk.inner.SdkContext;

import java.util.Map;

public final class GlobalConfigRequest extends BaseRequest {
    private final BaseTask task;

    public GlobalConfigRequest(SdkContext config, long timeout, BaseTask task) {
        super(config, timeout);
        this.task = task;
    }

    @Override
    public final void onError(int errorCode, String reason) {
        this.task.onFailure(this.getRequestCode(), errorCode, reason, null);
    }

    @Override
    public final void onSuccess(String body, Map<String, Object> map) {
        this.task.onResponse(map, body);
    }

    @Override
    protected final SettingsRequest createResponse(String body) {
        return new SettingsRequest(body);
    }

    @Override
    public final RequestExecutor getExecutor() {
        return HttpClients.getDefaultExecutor();
    }

    @Override
    public final EndpointUrl createRequest() {
        return new EndpointUrl("https://api.advendor.example/sdk/appsetting");
    }
}
