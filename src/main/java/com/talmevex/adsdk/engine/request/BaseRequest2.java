/*
 * Sends the request on the pool its subclass returns from createConfig. getExecutor is final, so
 * subclasses cannot replace that choice, but a non-null getParser still wins in send.
 */
package com.talmevex.adsdk.engine.request;

import com.talmevex.adsdk.base.common.h.Executor2;
import com.talmevex.adsdk.inner.SdkContext;

import java.util.Map;
import java.util.concurrent.Executor;

/**
 * A request that names its pool through createConfig.
 */
public abstract class BaseRequest2 extends BaseRequest {
    protected BaseRequest2(Map<String, Object> params, SdkContext sdkContext, BaseTask task) {
        super(params, sdkContext, task);
    }

    public abstract Executor2 createConfig();

    @Override
    public final Executor getExecutor() {
        return createConfig();
    }
}
