/*
 * The self type B lets withPlacementId return the concrete builder for chaining, and build
 * delegates to the subclass's createAdRequest.
 */
package com.talmevex.adsdk.api.base;

import java.util.HashMap;
import java.util.Map;

/**
 * Builder shared by the load requests of every format.
 */
public abstract class AdRequestBuilder<B extends AdRequestBuilder<B, R>, R extends AdRequest2> {
    protected String mPid;
    protected final Map<String, Object> extra = new HashMap<>();

    @SuppressWarnings("unchecked")
    public B withPlacementId(String placementId) {
        this.mPid = placementId;
        return (B) this;
    }

    public R build() {
        return createAdRequest();
    }

    protected abstract R createAdRequest();
}
